/*
 * Outcome of resolving a distribution artifact: either its absolute path, or NotFound as the only
 * error case.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.result

sealed interface VcPosDistributionResolutionResult {
    data class Resolved(
        val artifactAbsolutePath: String,
    ) : VcPosDistributionResolutionResult

    sealed interface Error : VcPosDistributionResolutionResult {
        data object NotFound : Error
    }
}
