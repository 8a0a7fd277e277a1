/*
 * Turns a file-transfer failure into the exception the download caller receives. The cause, or the
 * failure itself when the cause is null, is classified. Network faults are wrapped, while
 * timed-out and unknown ones are thrown unchanged.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.coroutines.rethrowIfCancellation
import com.vc.launcher.disk.ArtifactFileTransferFailure
import com.vc.launcher.network.download.error.ArtifactDownloadFatalKind
import com.vc.launcher.network.download.error.ArtifactDownloadNetworkInterruptedException
import com.vc.launcher.network.download.error.classifyArtifactDownloadFatalKind

/**
 * Раскрывает [ArtifactFileTransferFailure]: отмена пробрасывается как есть, сетевой сбой оборачивается в
 * [ArtifactDownloadNetworkInterruptedException], для Timed-out / Unknown выбрасывается
 * [ArtifactFileTransferFailure.cause] (или сам [failure], если причины нет).
 */
internal fun propagateArtifactFileTransferFailure(failure: ArtifactFileTransferFailure): Nothing {
    (failure.cause ?: failure).rethrowIfCancellation()
    // Cancellation has already escaped on the line above, so classification only sees other
    // errors.
    val rethrown = failure.cause ?: failure
    when (classifyArtifactDownloadFatalKind(rethrown)) {
        ArtifactDownloadFatalKind.Network -> {
            // The same unwrapped throwable that was classified is handed to the wrapper.
            throw ArtifactDownloadNetworkInterruptedException(rethrown)
        }
        ArtifactDownloadFatalKind.TimedOut,
        ArtifactDownloadFatalKind.Unknown,
        -> {
            throw rethrown
        }
    }
}
