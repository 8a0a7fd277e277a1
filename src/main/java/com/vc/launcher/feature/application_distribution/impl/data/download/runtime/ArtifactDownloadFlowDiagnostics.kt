/*
 * Builds the log lines for each stage of a resumable artifact download round: start, HTTP request,
 * outcome, timeouts, recoverable failures, offset resets, progress and digest mismatches. Most
 * helpers set the session's resume offset beside the length actually on disk, read through the
 * disk data source, so a reader can spot a partial file out of step with the offset. Every line
 * goes out under ARTIFACT_DOWNLOAD_LOG_TAG, and where a URL is involved only its host is logged.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.disk.ApplicationArtifactDiskDataSource
import com.vc.launcher.feature.application_distribution.impl.data.download.model.ApplicationArtifactDownloadSession
import com.vc.launcher.feature.application_distribution.impl.data.download.model.ArtifactHttpRoundOutcome
import com.vc.launcher.logging.LauncherLogger
import kotlin.time.Duration

/**
 * Asks the disk source for the current length of the partial artifact. Each line that shows
 * diskBytes does a fresh read through this call.
 */
private fun readDiskBytesForDiagnosticLog(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
): Long =
    artifactDiskDataSource.existingArtifactLengthBytes(
        installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
        artifactZipFileName = session.artifactZipFileName,
    )

private fun resumeOffsetForLog(session: ApplicationArtifactDownloadSession): String =
    "resumeOffset=${session.resumeOffset}"

/**
 * Appends mismatchDelta only when disk and offset differ. An offset of 1000 with 1200 bytes on
 * disk logs mismatchDelta=200, and a negative delta means the file is shorter than the offset
 * claims.
 */
private fun resumeOffsetAndDiskBytesForLog(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
): String {
    val diskBytes = readDiskBytesForDiagnosticLog(session, artifactDiskDataSource)
    val base = "resumeOffset=${session.resumeOffset} diskBytes=$diskBytes"
    return if (session.resumeOffset == diskBytes) {
        base
    } else {
        "$base mismatchDelta=${diskBytes - session.resumeOffset}"
    }
}

/**
 * Warns that a stored resume offset was dropped, with the value it had and the reason, so a later
 * full re-download can be explained.
 */
internal fun logArtifactDownloadResumeOffsetResetToZero(
    previousResumeOffset: Long,
    reason: ArtifactDownloadResumeOffsetResetReason,
) {
    LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "resume offset reset to zero: previousResumeOffset=$previousResumeOffset reason=$reason"
    }
}

internal fun logArtifactDownloadRoundStart(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
    downloadUrl: String,
    discardExistingArtifact: Boolean,
) {
    LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        val offsets = resumeOffsetAndDiskBytesForLog(session, artifactDiskDataSource)
        val artifact = session.artifactZipFileName
        // A null total prints as n/a.
        val total = session.resourceTotalBytes ?: "n/a"
        "round start: $offsets discardExisting=$discardExistingArtifact " +
            "artifact=$artifact resourceTotal=$total host=${hostFromDownloadUrlForLog(downloadUrl)}"
    }
}

internal fun logArtifactDownloadHttpRequest(
    session: ApplicationArtifactDownloadSession,
    byteRangeStart: Long?,
) {
    // A null start is logged as full. A start of 500 is logged in Range form as bytes=500-, an
    // open-ended range to the end of the resource.
    val rangePart = byteRangeStart?.let { "bytes=$it-" } ?: "full"
    LauncherLogger.i(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "http request: ${resumeOffsetForLog(session)} range=$rangePart"
    }
}

internal fun logArtifactDownloadRoundOutcome(
    outcome: ArtifactHttpRoundOutcome,
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
) {
    // A successful round logs the offset alone without touching disk; the terminal and restart
    // outcomes add the disk length and any mismatch. This value is computed outside the logger
    // lambda, so the disk read runs on every call.
    val offsetPart =
        when (outcome) {
            ArtifactHttpRoundOutcome.CompletedSuccess ->
                resumeOffsetForLog(session)
            ArtifactHttpRoundOutcome.TerminalError,
            ArtifactHttpRoundOutcome.RestartFromScratch,
            ArtifactHttpRoundOutcome.RestartDueToDigestMismatch,
            ->
                resumeOffsetAndDiskBytesForLog(session, artifactDiskDataSource)
        }
    val resourceTotal = session.resourceTotalBytes ?: "n/a"
    val message = "round outcome=$outcome $offsetPart resourceTotal=$resourceTotal"
    // Success is logged at info level; the other three outcomes are warnings.
    when (outcome) {
        ArtifactHttpRoundOutcome.CompletedSuccess ->
            LauncherLogger.i(tag = ARTIFACT_DOWNLOAD_LOG_TAG) { message }
        ArtifactHttpRoundOutcome.TerminalError,
        ArtifactHttpRoundOutcome.RestartFromScratch,
        ArtifactHttpRoundOutcome.RestartDueToDigestMismatch,
        ->
            LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) { message }
    }
}

internal fun logArtifactDownloadTimedOut(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
    downloadUrl: String,
    consecutiveTimeoutRounds: Int,
    maxConsecutiveTimeoutRounds: Int,
    resumingSameFlow: Boolean,
) {
    val host = hostFromDownloadUrlForLog(downloadUrl)
    // resumingSameFlow picks the hint. True means the caller keeps downloading after this timeout,
    // and false means the consecutive limit has been hit.
    val modeHint =
        if (resumingSameFlow) {
            "resuming HTTP download after timeout"
        } else {
            "terminal timeout (consecutive limit reached)"
        }
    LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "timed out: host=$host consecutiveTimeoutRounds=$consecutiveTimeoutRounds/" +
            "max=$maxConsecutiveTimeoutRounds ${resumeOffsetAndDiskBytesForLog(session, artifactDiskDataSource)} " +
            "— $modeHint"
    }
}

internal fun logArtifactDownloadFullOkWhileResuming(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
) {
    LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "200 OK while resuming: deleting partial and restarting from zero " +
            "(${resumeOffsetAndDiskBytesForLog(session, artifactDiskDataSource)})"
    }
}

internal fun logArtifactDownloadResumeOffsetRefreshed(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
) {
    LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "resume offset refreshed: ${resumeOffsetAndDiskBytesForLog(session, artifactDiskDataSource)}"
    }
}

internal fun logArtifactDownloadWaitingForNetworkPoll(
    delayMillis: Long,
    downloadedBytes: Long,
) {
    LauncherLogger.d(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "waiting for network: pollDelayMs=$delayMillis downloadedBytes=$downloadedBytes"
    }
}

internal fun logArtifactDownloadRecoverableFailure(
    throwable: Throwable,
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
    downloadUrl: String,
    timeWithoutProgressAtZeroBytes: Duration,
    zeroProgressRecoveryWindow: Duration,
) {
    val host = hostFromDownloadUrlForLog(downloadUrl)
    // Falls back to the Java simple name when the Kotlin class has none, as for anonymous classes.
    val cls = throwable::class.simpleName ?: throwable.javaClass.simpleName
    val message = throwable.message ?: "n/a"
    // The zero-progress figures show the time spent without any downloaded byte against the
    // allowed window, for example 20s/60s.
    LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "recoverable failure: class=$cls message=$message host=$host " +
            "${resumeOffsetAndDiskBytesForLog(session, artifactDiskDataSource)} " +
            "zeroProgressWindow=$timeWithoutProgressAtZeroBytes/$zeroProgressRecoveryWindow"
    }
}

/**
 * Logged once the zero-progress window is used up. The message records that a terminal Network
 * error follows.
 */
internal fun logArtifactDownloadZeroProgressRecoverableCapReached(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
    downloadUrl: String,
    timeWithoutProgressAtZeroBytes: Duration,
    zeroProgressRecoveryWindow: Duration,
) {
    val host = hostFromDownloadUrlForLog(downloadUrl)
    LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "zero-progress recoverable cap reached: host=$host " +
            "zeroProgressWindow=$timeWithoutProgressAtZeroBytes/$zeroProgressRecoveryWindow " +
            "${resumeOffsetAndDiskBytesForLog(session, artifactDiskDataSource)} — emitting terminal Network"
    }
}

/**
 * Takes a host the caller has already extracted, unlike the other helpers, which receive the full
 * URL.
 */
internal fun logArtifactDownloadProgressMilestone(
    downloadedBytes: Long,
    totalBytes: Long?,
    host: String,
    artifactZipFileName: String,
) {
    LauncherLogger.i(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "progress milestone: downloaded=$downloadedBytes total=${totalBytes ?: "n/a"} " +
            "host=$host artifact=$artifactZipFileName"
    }
}

/**
 * Logs both digests in hex and the cycle count against its limit, for example cycle=2/3. The
 * message states that the partial file is deleted and the download restarts.
 */
internal fun logArtifactDownloadDigestMismatch(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
    expectedDigestHex: String,
    actualDigestHex: String,
    digestMismatchCycle: Int,
    maxDigestMismatchCycles: Int,
) {
    LauncherLogger.w(tag = ARTIFACT_DOWNLOAD_LOG_TAG) {
        "digest mismatch: expected=$expectedDigestHex actual=$actualDigestHex " +
            "${resumeOffsetAndDiskBytesForLog(session, artifactDiskDataSource)} " +
            "cycle=$digestMismatchCycle/$maxDigestMismatchCycles — deleting partial and restarting"
    }
}
