/*
 * Turns a throwable from an artifact download into a domain error and writes one error-level log
 * line for a fatal download. classifyArtifactDownloadThrowable leaves the decision to the
 * network-layer classifier. logArtifactDownloadFatal summarises the reason, mapped error, URL,
 * file path and throwable, and passes the URL through hostFromDownloadUrlForLog so only its host
 * reaches the log.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.logging.LauncherLogger
import com.vc.launcher.network.download.error.ArtifactDownloadFatalKind
import com.vc.launcher.network.download.error.classifyArtifactDownloadFatalKind

/** LauncherLogger tag for resumable artifact download. */
internal const val ARTIFACT_DOWNLOAD_LOG_TAG = "DownloadApplicationArtifact"

/**
 * Maps each network-layer fatal kind onto the result error of the same name; the when has no else
 * branch, so a new kind fails to compile until it is mapped here.
 */
internal fun classifyArtifactDownloadThrowable(throwable: Throwable): DownloadApplicationArtifactResult.Error =
    when (classifyArtifactDownloadFatalKind(throwable)) {
        ArtifactDownloadFatalKind.TimedOut -> DownloadApplicationArtifactResult.Error.TimedOut
        ArtifactDownloadFatalKind.Network -> DownloadApplicationArtifactResult.Error.Network
        ArtifactDownloadFatalKind.Unknown -> DownloadApplicationArtifactResult.Error.Unknown
    }

internal fun logArtifactDownloadFatal(
    reason: String,
    downloadUrl: String? = null,
    artifactZipFileName: String? = null,
    installerPackagesDirectoryPath: String? = null,
    throwable: Throwable? = null,
    error: DownloadApplicationArtifactResult.Error? = null,
) {
    val host = downloadUrl?.let(::hostFromDownloadUrlForLog) ?: "n/a"
    val artifact =
        when {
            // The joined path is shown only when both parts are known; with only a directory, the
            // line falls back to the file name or n/a.
            artifactZipFileName != null && installerPackagesDirectoryPath != null ->
                "$installerPackagesDirectoryPath/$artifactZipFileName"
            else -> artifactZipFileName ?: "n/a"
        }
    val mappedError = error?.let { it::class.simpleName } ?: "n/a"
    val throwableSummary =
        throwable?.let { thrown ->
            "${thrown::class.simpleName}: ${thrown.message ?: "no message"}"
        } ?: "none"
    LauncherLogger.e(
        tag = ARTIFACT_DOWNLOAD_LOG_TAG,
        throwable = throwable,
    ) {
        "fatal download: reason=$reason error=$mappedError host=$host " +
            "artifact=$artifact throwable=$throwableSummary"
    }
}

internal fun hostFromDownloadUrlForLog(url: String): String =
    runCatching {
        url.substringAfter("://", url).substringBefore('/').substringBefore(':')
    }.getOrDefault("unknown").ifBlank { "unknown" }
