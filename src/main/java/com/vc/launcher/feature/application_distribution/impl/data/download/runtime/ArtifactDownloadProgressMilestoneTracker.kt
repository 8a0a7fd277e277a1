/*
 * Decides when download progress for one artifact is worth reporting: each onProgress call
 * measures the growth since the last reported byte count. onMilestone fires on the first positive
 * count, then only after growth of at least MILESTONE_BYTES_STEP or a tenth of a known total. The
 * two mutable fields carry this state between calls.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

/**
 * Решает, нужно ли логировать прогресс скачивания артефакта: первый ненулевой байт, затем при приросте
 * не меньше [MILESTONE_BYTES_STEP] или десятой части от известного общего размера.
 */
internal class ArtifactDownloadProgressMilestoneTracker(
    private val host: String,
    private val artifactZipFileName: String,
    private val onMilestone: (Long, Long?, String, String) -> Unit =
        ::logArtifactDownloadProgressMilestone,
) {

    /**
     * Byte count passed with the last milestone, which is where the next delta is measured from.
     */
    private var lastLoggedDownloadedBytes: Long = 0L
    private var loggedFirstNonZero: Boolean = false

    companion object {
        const val MILESTONE_BYTES_STEP: Long = 10L * 1024L * 1024L

        private const val MILESTONE_PERCENT_NUMERATOR: Long = 10L
        private const val MILESTONE_PERCENT_DENOMINATOR: Long = 100L
    }

    fun onProgress(downloadedBytes: Long, totalBytes: Long?) {
        // Zero or negative counts are dropped and do not use up the first-milestone slot.
        if (downloadedBytes <= 0L) return
        if (!loggedFirstNonZero) {
            loggedFirstNonZero = true
            lastLoggedDownloadedBytes = downloadedBytes
            onMilestone(downloadedBytes, totalBytes, host, artifactZipFileName)
            return
        }
        val delta = downloadedBytes - lastLoggedDownloadedBytes
        // Example: a totalBytes of 50_000_000 gives a 5_000_000-byte step, which fires before the
        // 10 MiB one. Any total under 10 bytes rounds to 0 and is raised to 1.
        val milestoneByPercent = if (totalBytes == null || totalBytes <= 0L) {
            null
        } else {
            (totalBytes * MILESTONE_PERCENT_NUMERATOR / MILESTONE_PERCENT_DENOMINATOR).coerceAtLeast(1L)
        }
        val crossedByAbsolute = delta >= MILESTONE_BYTES_STEP
        val crossedByRelative = milestoneByPercent != null && delta >= milestoneByPercent
        if (crossedByAbsolute || crossedByRelative) {
            // Only a reported milestone moves the baseline, so small deltas accumulate until one
            // threshold is crossed.
            lastLoggedDownloadedBytes = downloadedBytes
            onMilestone(downloadedBytes, totalBytes, host, artifactZipFileName)
        }
    }
}
