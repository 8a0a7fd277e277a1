/*
 * Models what an artifact download flow emits: progress updates and outcomes, meaning a success
 * carrying the artifact's absolute path or a typed error category.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.result

sealed interface DownloadApplicationArtifactResult {
    data class Success(
        val artifactAbsolutePath: String,
    ) : DownloadApplicationArtifactResult

    sealed interface Error : DownloadApplicationArtifactResult {
        data object Configuration : Error

        data object TimedOut : Error

        data object Network : Error

        data object HttpResponse : Error

        data object DigestIntegrityFailed : Error

        data object Unknown : Error
    }

    /**
     * The shared byte counters let a consumer handle Progress and WaitingForNetwork the same way,
     * and because totalBytes is nullable, a consumer must also handle a missing total.
     */
    sealed interface DownloadProgressUpdate : DownloadApplicationArtifactResult {
        val downloadedBytes: Long
        val totalBytes: Long?

        data class Progress(
            override val downloadedBytes: Long,
            override val totalBytes: Long?,
        ) : DownloadProgressUpdate

        data class WaitingForNetwork(
            override val downloadedBytes: Long,
            override val totalBytes: Long?,
        ) : DownloadProgressUpdate
    }
}
