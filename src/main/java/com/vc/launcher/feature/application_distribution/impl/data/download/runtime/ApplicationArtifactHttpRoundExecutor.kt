/*
 * Runs a single HTTP request for an artifact download and turns the response into a round outcome
 * plus an updated download session. The response status picks one branch. A 416 may still finish
 * the download from bytes already on disk. Other error statuses end the download. A full 200 while
 * resuming deletes the partial file and asks for a restart. An accepted body is streamed to disk,
 * and its digest is checked before success is reported. Each branch records its result in a shared
 * set of flags, which are reduced to one outcome after the response block finishes.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.disk.ApplicationArtifactDiskDataSource
import com.vc.launcher.disk.ArtifactFileTransferFailure
import com.vc.launcher.feature.application_distribution.impl.data.download.model.ApplicationArtifactDownloadSession
import com.vc.launcher.feature.application_distribution.impl.data.download.model.ApplicationArtifactRoundExecutionResult
import com.vc.launcher.feature.application_distribution.impl.data.download.model.ArtifactHttpRoundOutcome
import com.vc.launcher.feature.application_distribution.impl.data.download.utils.entityTotalBytesFromContentRangeOrLength
import com.vc.launcher.feature.application_distribution.impl.data.download.utils.resourceTotalLengthOrNull
import com.vc.launcher.feature.application_distribution.impl.domain.policy.ArtifactDigestIntegrityPolicy
import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentLength
import io.ktor.http.isSuccess

/**
 * Executes one HTTP round of an artifact download: HTTP status handling, streaming body to
 * disk, digest integrity check, and success emission.
 *
 * The outcome of one round is reported as an [ArtifactHttpRoundOutcome].
 */
internal class ApplicationArtifactHttpRoundExecutor(
    private val artifactDiskDataSource: ApplicationArtifactDiskDataSource,
) {
    /**
     * Execute one download round. Emits progress and terminal results via [emit].
     *
     * @param statement The Ktor HTTP statement for this round.
     * @param session Current download session.
     * @param expectedDigestHex Expected SHA-256 hex.
     * @param nextDigestMismatchCycle Current digest mismatch cycle count for logging.
     * @param maxDigestMismatchCycles Maximum digest mismatch cycles for logging.
     * @param emit Callback to emit download results to the consumer.
     * @return Round outcome and session to carry into the next round.
     */
    suspend fun execute(
        statement: HttpStatement,
        session: ApplicationArtifactDownloadSession,
        expectedDigestHex: String,
        nextDigestMismatchCycle: Int,
        maxDigestMismatchCycles: Int,
        emit: suspend (DownloadApplicationArtifactResult) -> Unit,
    ): ApplicationArtifactRoundExecutionResult {
        // A fresh holder is made for each call, so flags from an earlier round never leak into
        // this one. The branch helpers write these flags, and toOutcome reads them only after
        // statement.execute has returned.
        val signals = MutableRoundSignals()
        // This is a var because the response lambda replaces it. The session returned to the
        // caller is whatever the chosen branch produced, which may differ from the one passed in.
        var currentSession = session
        // The response is only used inside this block, so streaming to disk has to finish here,
        // before execute returns.
        statement.execute { response ->
            currentSession =
                when {
                    // This case must come before the isSuccess check, because 416 is itself a
                    // non-success status. If it came later, the generic error branch would catch
                    // it and an already complete file on disk would never be recognised.
                    response.status == HttpStatusCode.RequestedRangeNotSatisfiable ->
                        handleRequestedRangeNotSatisfiable(
                            response,
                            currentSession,
                            expectedDigestHex,
                            nextDigestMismatchCycle,
                            maxDigestMismatchCycles,
                            signals,
                            emit,
                        )

                    // Every other non-2xx status ends the download as an HTTP error and leaves the
                    // session as it was.
                    !response.status.isSuccess() -> {
                        emitNonSuccessAndMarkTerminal(signals, emit)
                        currentSession
                    }

                    // A resumed request asked for a byte range, but the server answered 200 with
                    // the whole body. Appending that body at the resume offset would corrupt the
                    // file, so this branch reads no body and resets the session for a restart
                    // instead.
                    currentSession.resumeOffset > 0L && response.status == HttpStatusCode.OK ->
                        resetSessionForFullDownloadAfterOkWhileResuming(currentSession, signals)

                    // This handles a 2xx other than 200 or 206 while resuming, for example 204. It
                    // is treated as terminal because no ranged body can be appended.
                    currentSession.resumeOffset > 0L && response.status != HttpStatusCode.PartialContent -> {
                        emitNonPartialWhileResumingAndMarkTerminal(signals, emit)
                        currentSession
                    }

                    else ->
                        streamBodyToDiskAndEmitSuccess(
                            response,
                            currentSession,
                            expectedDigestHex,
                            nextDigestMismatchCycle,
                            maxDigestMismatchCycles,
                            signals,
                            emit,
                        )
                }
        }
        return ApplicationArtifactRoundExecutionResult(toOutcome(signals), currentSession)
    }

    private suspend fun handleRequestedRangeNotSatisfiable(
        response: HttpResponse,
        session: ApplicationArtifactDownloadSession,
        expectedDigestHex: String,
        nextDigestMismatchCycle: Int,
        maxDigestMismatchCycles: Int,
        signals: MutableRoundSignals,
        emit: suspend (DownloadApplicationArtifactResult) -> Unit,
    ): ApplicationArtifactDownloadSession {
        // A 416 can mean the requested range starts at or past the end of the resource, which
        // happens when the file was already fully downloaded.
        val resolvedTotal =
            resolveTotalBytesForRangeNotSatisfiable(
                response = response,
                currentSession = session,
            )
        val onDiskBytes =
            artifactDiskDataSource.existingArtifactLengthBytes(
                installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
                artifactZipFileName = session.artifactZipFileName,
            )
        // For example, with a resolved total of 1000 and 1000 bytes on disk, the file is
        // digest-checked and may be reported as a success. With 600 bytes on disk, or with no
        // total resolvable from anywhere, the branch emits an HTTP error instead.
        if (resolvedTotal != null && onDiskBytes >= resolvedTotal) {
            val sessionWithTotal = session.copy(resourceTotalBytes = resolvedTotal)
            val absolutePath =
                artifactDiskDataSource.artifactDestinationAbsolutePath(
                    installerPackagesDirectoryPath = sessionWithTotal.installerPackagesDirectoryPath,
                    artifactZipFileName = sessionWithTotal.artifactZipFileName,
                )
            // When the digest does not match, the verify step has already deleted the file and set
            // the restart flag, so no Success is emitted here.
            if (
                !verifyArtifactDigestBeforeSuccessEmit(
                    session = sessionWithTotal,
                    expectedDigestHex = expectedDigestHex,
                    nextDigestMismatchCycle = nextDigestMismatchCycle,
                    maxDigestMismatchCycles = maxDigestMismatchCycles,
                    signals = signals,
                )
            ) {
                return sessionWithTotal
            }
            emit(
                DownloadApplicationArtifactResult.Success(absolutePath),
            )
            signals.completedSuccessfully = true
            return sessionWithTotal
        }
        signals.emittedTerminalError = true
        emit(DownloadApplicationArtifactResult.Error.HttpResponse)
        return session
    }

    /**
     * The total is looked up in order: first the response's Content-Range or length headers, then
     * a total the session already knew, then a positive Content-Length. A Content-Length of zero
     * is skipped rather than treated as an empty resource.
     */
    private fun resolveTotalBytesForRangeNotSatisfiable(
        response: HttpResponse,
        currentSession: ApplicationArtifactDownloadSession,
    ): Long? =
        response.entityTotalBytesFromContentRangeOrLength()
            ?: currentSession.resourceTotalBytes
            ?: response.contentLength()?.takeIf { it > 0L }

    private suspend fun emitNonSuccessAndMarkTerminal(
        signals: MutableRoundSignals,
        emit: suspend (DownloadApplicationArtifactResult) -> Unit,
    ) {
        signals.emittedTerminalError = true
        emit(DownloadApplicationArtifactResult.Error.HttpResponse)
    }

    private fun resetSessionForFullDownloadAfterOkWhileResuming(
        session: ApplicationArtifactDownloadSession,
        signals: MutableRoundSignals,
    ): ApplicationArtifactDownloadSession {
        // The partial file is deleted and both the resume offset and the known total are cleared.
        // This way the next round requests from byte 0 and works out the total again from its own
        // response.
        logArtifactDownloadFullOkWhileResuming(session, artifactDiskDataSource)
        artifactDiskDataSource.deletePartialArtifact(
            installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
            artifactZipFileName = session.artifactZipFileName,
        )
        signals.awaitingRestartFromScratch = true
        return session.copy(resumeOffset = 0L, resourceTotalBytes = null)
    }

    private suspend fun emitNonPartialWhileResumingAndMarkTerminal(
        signals: MutableRoundSignals,
        emit: suspend (DownloadApplicationArtifactResult) -> Unit,
    ) {
        signals.emittedTerminalError = true
        emit(DownloadApplicationArtifactResult.Error.HttpResponse)
    }

    private suspend fun streamBodyToDiskAndEmitSuccess(
        response: HttpResponse,
        session: ApplicationArtifactDownloadSession,
        expectedDigestHex: String,
        nextDigestMismatchCycle: Int,
        maxDigestMismatchCycles: Int,
        signals: MutableRoundSignals,
        emit: suspend (DownloadApplicationArtifactResult) -> Unit,
    ): ApplicationArtifactDownloadSession {
        // A total read from the headers, relative to the resume offset, is only adopted when the
        // session has none. A total recorded earlier takes precedence over this one.
        val discoveredTotal =
            response.resourceTotalLengthOrNull(
                byteRangeStart = session.resumeOffset,
            )
        val sessionWithTotal =
            if (session.resourceTotalBytes == null && discoveredTotal != null) {
                session.copy(resourceTotalBytes = discoveredTotal)
            } else {
                session
            }
        // Content-Length equals the full artifact size only when the request is not resumed. On a
        // 206, for example with offset 400 of 1000, it would be 600, so it is passed as null
        // there.
        val contentLengthIfFullRequest =
            if (sessionWithTotal.resumeOffset == 0L) {
                response.contentLength()?.takeIf { it > 0L }
            } else {
                null
            }
        // The host is used only to label progress milestones. If reading it throws or returns a
        // blank value, the label falls back to "unknown".
        val progressMilestoneTracker =
            ArtifactDownloadProgressMilestoneTracker(
                host =
                    runCatching {
                        response.call.request.url
                            .host
                    }.getOrDefault("unknown")
                        .ifBlank { "unknown" },
                artifactZipFileName = sessionWithTotal.artifactZipFileName,
            )
        // The body is written starting at the resume offset. Each progress callback feeds the
        // milestone tracker with a total that falls back to the session's value, but the emitted
        // Progress update carries the raw totalBytes, which can be null.
        val artifactAbsolutePath =
            try {
                artifactDiskDataSource.writeArtifactBodyFromReader(
                    incomingBody = response.bodyAsChannel().asArtifactIncomingBodyReader(),
                    installerPackagesDirectoryPath = sessionWithTotal.installerPackagesDirectoryPath,
                    artifactZipFileName = sessionWithTotal.artifactZipFileName,
                    resumeOffsetBytes = sessionWithTotal.resumeOffset,
                    fallbackTotalBytes = sessionWithTotal.resourceTotalBytes,
                    contentLengthIfFullRequest = contentLengthIfFullRequest,
                ) { downloadedBytes, totalBytes ->
                    val resolvedTotal = totalBytes ?: sessionWithTotal.resourceTotalBytes
                    progressMilestoneTracker.onProgress(
                        downloadedBytes = downloadedBytes,
                        totalBytes = resolvedTotal,
                    )
                    emit(
                        DownloadApplicationArtifactResult.DownloadProgressUpdate
                            .Progress(downloadedBytes, totalBytes),
                    )
                }
            } catch (failure: ArtifactFileTransferFailure) {
                // Only disk transfer failures are routed through
                // propagateArtifactFileTransferFailure. Any other exception escapes execute before
                // toOutcome runs.
                propagateArtifactFileTransferFailure(failure)
            }
        // The hash covers the whole file on disk, including bytes kept from earlier rounds, not
        // only the bytes streamed in this one.
        if (
            !verifyArtifactDigestBeforeSuccessEmit(
                session = sessionWithTotal,
                expectedDigestHex = expectedDigestHex,
                nextDigestMismatchCycle = nextDigestMismatchCycle,
                maxDigestMismatchCycles = maxDigestMismatchCycles,
                signals = signals,
            )
        ) {
            return sessionWithTotal
        }
        emit(DownloadApplicationArtifactResult.Success(artifactAbsolutePath))
        signals.completedSuccessfully = true
        return sessionWithTotal
    }

    /**
     * Returns true when the SHA-256 of the file on disk matches the expected hex under
     * ArtifactDigestIntegrityPolicy. On a mismatch it logs the cycle numbers, deletes the file,
     * sets the restart flag and returns false, and both callers then return without emitting
     * Success.
     */
    private fun verifyArtifactDigestBeforeSuccessEmit(
        session: ApplicationArtifactDownloadSession,
        expectedDigestHex: String,
        nextDigestMismatchCycle: Int,
        maxDigestMismatchCycles: Int,
        signals: MutableRoundSignals,
    ): Boolean {
        val actualHex =
            artifactDiskDataSource.computeSha256HexOfArtifact(
                installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
                artifactZipFileName = session.artifactZipFileName,
            )
        if (ArtifactDigestIntegrityPolicy.matchesHex(expectedDigestHex, actualHex)) {
            return true
        }
        logArtifactDownloadDigestMismatch(
            session = session,
            artifactDiskDataSource = artifactDiskDataSource,
            expectedDigestHex = expectedDigestHex,
            actualDigestHex = actualHex,
            digestMismatchCycle = nextDigestMismatchCycle,
            maxDigestMismatchCycles = maxDigestMismatchCycles,
        )
        // The mismatched file is deleted so that no bad bytes are left for a later round to resume
        // onto.
        artifactDiskDataSource.deletePartialArtifact(
            installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
            artifactZipFileName = session.artifactZipFileName,
        )
        signals.digestMismatchRestart = true
        return false
    }

    // Reduces the round's signals to one outcome, checked in priority order; a round
    // that set none of them fails fast.
    private fun toOutcome(signals: MutableRoundSignals): ArtifactHttpRoundOutcome =
        when {
            signals.emittedTerminalError -> ArtifactHttpRoundOutcome.TerminalError
            signals.digestMismatchRestart -> ArtifactHttpRoundOutcome.RestartDueToDigestMismatch
            signals.awaitingRestartFromScratch -> ArtifactHttpRoundOutcome.RestartFromScratch
            signals.completedSuccessfully -> ArtifactHttpRoundOutcome.CompletedSuccess
            else -> error("Artifact HTTP round finished without a recognized outcome")
        }

    /**
     * There is one flag per possible outcome. Every branch in execute sets at most one of them, so
     * a round that returns normally always ends with exactly one flag set.
     */
    private data class MutableRoundSignals(
        var emittedTerminalError: Boolean = false,
        var awaitingRestartFromScratch: Boolean = false,
        var digestMismatchRestart: Boolean = false,
        var completedSuccessfully: Boolean = false,
    )
}
