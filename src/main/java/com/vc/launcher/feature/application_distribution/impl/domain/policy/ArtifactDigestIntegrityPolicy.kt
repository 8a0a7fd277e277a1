/*
 * Decides whether two hex digest strings match, ignoring letter case and surrounding whitespace.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.policy

object ArtifactDigestIntegrityPolicy {
    fun matchesHex(
        expected: String,
        computed: String,
    ): Boolean {
        val expectedNormalized = normalizeHex(expected)
        val computedNormalized = normalizeHex(computed)
        return expectedNormalized == computedNormalized
    }

    /**
     * For example, " AB12 " and "ab12" both normalize to "ab12", so they match.
     */
    private fun normalizeHex(hex: String): String = hex.trim().lowercase()
}
