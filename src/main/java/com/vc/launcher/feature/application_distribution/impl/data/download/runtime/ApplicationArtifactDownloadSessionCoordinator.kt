/*
 * Downloads one artifact file as a cold flow of results and resumes from the bytes already on
 * disk. It first optionally deletes the existing file, then reads the file's length as the
 * starting resume offset. After that it loops until a terminal result is emitted. Each iteration
 * first checks whether the session already covers a known total size and, if so, verifies the
 * SHA-256 on disk. Otherwise it runs one HTTP round through ApplicationArtifactHttpRoundExecutor,
 * which emits into the same collector. The loop keeps its counters and session in local variables
 * and threads them through ArtifactHttpRoundLoopStep values. Separate limits apply to timeouts
 * (consecutive rounds), connectivity failures with an empty file (accumulated poll time) and
 * digest mismatches (total cycles).
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.coroutines.rethrowIfCancellation
import com.vc.launcher.disk.ApplicationArtifactDiskDataSource
import com.vc.launcher.feature.application_distribution.impl.data.download.model.ApplicationArtifactDownloadSession
import com.vc.launcher.feature.application_distribution.impl.data.download.model.ArtifactHttpRoundOutcome
import com.vc.launcher.feature.application_distribution.impl.data.download.session.refreshAfterDigestMismatch
import com.vc.launcher.feature.application_distribution.impl.data.download.session.refreshResumeOffsetFromDisk
import com.vc.launcher.feature.application_distribution.impl.domain.policy.ArtifactDigestIntegrityPolicy
import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.network.download.connectivity.isRecoverableArtifactConnectivityIssue
import com.vc.launcher.network.download.error.ArtifactDownloadFatalKind
import com.vc.launcher.network.download.error.ArtifactDownloadNetworkInterruptedException
import com.vc.launcher.network.download.error.classifyArtifactDownloadFatalKind
import com.vc.launcher.network.remote.software_release_package.datasource.SoftwareReleasePackageRemoteDataSource

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Holds no per-download mutable state, so each collection of the returned flow runs its own
 * independent loop. maxConsecutiveTimeoutRounds bounds how many timed-out rounds in a row may
 * retry before the timeout is reported.
 */
internal class ApplicationArtifactDownloadSessionCoordinator(
    private val softwareReleasePackageRemoteDataSource: SoftwareReleasePackageRemoteDataSource,
    private val artifactDiskDataSource: ApplicationArtifactDiskDataSource,
    private val maxConsecutiveTimeoutRounds: Int = ARTIFACT_DOWNLOAD_MAX_CONSECUTIVE_TIMEOUT_ROUNDS_DEFAULT,
    /**
     * Cap on continuous wall-time while resume offset stays `0`: recoverable network failures
     * plus [resumePollDelay] sleeps do not count toward [maxConsecutiveTimeoutRounds].
     * When this budget is exhausted, emits [DownloadApplicationArtifactResult.Error.Network].
     */
    private val zeroProgressRecoveryWindow: Duration = ARTIFACT_DOWNLOAD_ZERO_PROGRESS_RECOVERY_WINDOW_DEFAULT,
    private val resumePollDelay: Duration = ARTIFACT_DOWNLOAD_RESUME_POLL_DELAY_DEFAULT,
    /**
     * Dispatcher the cold [downloadApplicationArtifact] flow runs on via [kotlinx.coroutines.flow.flowOn];
     * defaults to [Dispatchers.IO].
     */
    private val downloadFlowDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Built once per coordinator from the same disk data source, so every flow created by this
     * instance shares this executor.
     */
    private val roundExecutor = ApplicationArtifactHttpRoundExecutor(artifactDiskDataSource)

    /**
     * Nothing runs until the flow is collected, and each collection starts again from the current
     * disk state. Progress, waiting and terminal results are all emitted on downloadFlowDispatcher
     * in the order they occur.
     */
    fun downloadApplicationArtifact(
        url: String,
        installerPackagesDirectoryPath: String,
        discardExistingArtifact: Boolean,
        artifactZipFileName: String,
        expectedDigestHex: String,
    ): Flow<DownloadApplicationArtifactResult> = flow {
        // Only the optional discard and the initial length read are wrapped. Their failures become
        // a classified error result rather than an exception. The download loop runs in the fold's
        // success branch, outside this runCatching.
        runCatching {
            discardExistingFileIfRequired(
                artifactDiskDataSource = artifactDiskDataSource,
                discardExistingArtifact = discardExistingArtifact,
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                artifactZipFileName = artifactZipFileName,
            )
            // The file length becomes the initial resume offset. For example, a 4096-byte partial
            // file makes the first request ask for bytes from 4096 onward.
            artifactDiskDataSource.existingArtifactLengthBytes(
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                artifactZipFileName = artifactZipFileName,
            )
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
        }.fold(
            onSuccess = { initialResumeOffset ->
                runDownloadLoop(
                    softwareReleasePackageRemoteDataSource = softwareReleasePackageRemoteDataSource,
                    artifactDiskDataSource = artifactDiskDataSource,
                    roundExecutor = roundExecutor,
                    downloadUrl = url,
                    shouldDiscardExistingArtifactBeforeFetch = discardExistingArtifact,
                    session = ApplicationArtifactDownloadSession(
                        initialResumeOffset,
                        null,
                        installerPackagesDirectoryPath,
                        artifactZipFileName,
                    ),
                    expectedSha256Hex = expectedDigestHex,
                )
            },
            onFailure = { throwable ->
                emit(classifyArtifactDownloadThrowable(throwable))
            },
        )
    }.flowOn(downloadFlowDispatcher)

    /**
     * Does nothing unless the caller asked to discard the existing artifact.
     */
    private fun discardExistingFileIfRequired(
        artifactDiskDataSource: ApplicationArtifactDiskDataSource,
        discardExistingArtifact: Boolean,
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ) {
        if (!discardExistingArtifact) return
        artifactDiskDataSource.deletePartialArtifact(
            installerPackagesDirectoryPath = installerPackagesDirectoryPath,
            artifactZipFileName = artifactZipFileName,
        )
    }

    /**
     * Runs until one of its branches returns. The reset-tracking variables only feed the
     * reset-to-zero log and do not change what is requested or emitted.
     */
    private suspend fun FlowCollector<DownloadApplicationArtifactResult>.runDownloadLoop(
        softwareReleasePackageRemoteDataSource: SoftwareReleasePackageRemoteDataSource,
        artifactDiskDataSource: ApplicationArtifactDiskDataSource,
        roundExecutor: ApplicationArtifactHttpRoundExecutor,
        downloadUrl: String,
        shouldDiscardExistingArtifactBeforeFetch: Boolean,
        session: ApplicationArtifactDownloadSession,
        expectedSha256Hex: String,
    ) {
        // Rebound after every check and round, so each step works from the latest offset and
        // total.
        var currentSession = session
        // Counts digest mismatches over the whole flow and is never reset. Mismatches found by the
        // early disk check and by HTTP rounds both add to it.
        var digestMismatchAttemptIndex = 0
        // Counts consecutive timed-out rounds. Any repeat that is not a timeout, and any digest
        // mismatch, sets it back to 0.
        var downloadTimeoutAttemptIndex = 0
        // Replaced from each round's step. It grows only while recoverable failures happen with an
        // empty file, and any processed response resets it.
        var zeroProgressRecoverableWallTime = Duration.ZERO
        // True only for the first iteration, and only when the caller asked for a discard. It
        // marks that round as started without resuming.
        var pendingLogDiscardUnsafeResumeReset = shouldDiscardExistingArtifactBeforeFetch
        // Last nonzero offset seen. When the refreshed offset later reads 0, this is what the
        // reset log reports. It is null when the file starts empty.
        var previousRoundResumeOffset: Long? = session.resumeOffset.takeIf { it > 0L }
        // Reason attached to the next reset-to-zero log. If no reason was recorded, Unknown is
        // logged.
        var pendingResumeOffsetResetReason: ArtifactDownloadResumeOffsetResetReason? = null
        while (true) {
            // Every iteration begins here, so a file that is already complete is verified without
            // another request.
            when (
                tryEmitSuccessWhenFullOnDiskAndDigestOk(
                    artifactDiskDataSource = artifactDiskDataSource,
                    session = currentSession,
                    expectedSha256Hex = expectedSha256Hex,
                )
            ) {
                EarlyDiskCompletionResult.EmittedSuccess -> return
                EarlyDiskCompletionResult.EmittedFatalError -> return
                // The early check already deleted the mismatching file; this branch only counts
                // the mismatch and refreshes the session.
                EarlyDiskCompletionResult.DigestMismatchShouldRestart -> {
                    digestMismatchAttemptIndex += 1
                    if (emitFatalIfDigestRetriesExceeded(digestMismatchAttemptIndex = digestMismatchAttemptIndex)) return
                    // Remembers the offset being lost so that the drop to 0 on the next iteration
                    // is logged with the DigestMismatch reason.
                    if (currentSession.resumeOffset > 0L) {
                        previousRoundResumeOffset = currentSession.resumeOffset
                        pendingResumeOffsetResetReason =
                            ArtifactDownloadResumeOffsetResetReason.DigestMismatch
                    }
                    currentSession = refreshAfterDigestMismatch(
                        session = currentSession,
                        artifactDiskDataSource = artifactDiskDataSource,
                    )
                }
                EarlyDiskCompletionResult.NotApplicable -> {
                    // Refreshed right before the request so the requested range start follows the
                    // current session.
                    currentSession = currentSession.refreshResumeOffsetFromDisk(artifactDiskDataSource)
                    // Logs a reset once, then clears both values so a later drop is detected and
                    // logged afresh.
                    if (previousRoundResumeOffset != null && currentSession.resumeOffset == 0L) {
                        val resetReason = pendingResumeOffsetResetReason
                            ?: ArtifactDownloadResumeOffsetResetReason.Unknown
                        logArtifactDownloadResumeOffsetResetToZero(
                            previousResumeOffset = previousRoundResumeOffset,
                            reason = resetReason,
                        )
                        previousRoundResumeOffset = null
                        pendingResumeOffsetResetReason = null
                    }
                    // Set after this iteration's reset check, so it labels a drop found in a later
                    // iteration unless another reason overwrites it first.
                    if (pendingLogDiscardUnsafeResumeReset) {
                        pendingResumeOffsetResetReason =
                            ArtifactDownloadResumeOffsetResetReason.DiscardExisting
                    }
                    // Captured before the flag is cleared, so only the first round is logged as
                    // discarding.
                    val skipResumeForThisRound = pendingLogDiscardUnsafeResumeReset
                    pendingLogDiscardUnsafeResumeReset = false
                    logArtifactDownloadRoundStart(
                        session = currentSession,
                        artifactDiskDataSource = artifactDiskDataSource,
                        downloadUrl = downloadUrl,
                        discardExistingArtifact = skipResumeForThisRound,
                    )
                    // Snapshot of the offset this round requested from. It is compared with the
                    // round's outcome below.
                    val sessionAtRoundStart = currentSession
                    val roundLoopStep = executeArtifactHttpRound(
                        softwareReleasePackageRemoteDataSource = softwareReleasePackageRemoteDataSource,
                        artifactDiskDataSource = artifactDiskDataSource,
                        roundExecutor = roundExecutor,
                        downloadUrl = downloadUrl,
                        session = currentSession,
                        expectedSha256Hex = expectedSha256Hex,
                        digestMismatchAttemptIndex = digestMismatchAttemptIndex,
                        downloadTimeoutAttemptIndex = downloadTimeoutAttemptIndex,
                        zeroProgressRecoverableWallTime = zeroProgressRecoverableWallTime,
                    )
                    currentSession = roundLoopStep.session
                    // Timeout handling passes the incoming value through unchanged, so timeouts
                    // neither add to nor clear this budget.
                    zeroProgressRecoverableWallTime = roundLoopStep.timeWithoutProgressAtZeroBytes
                    when (roundLoopStep.continuation) {
                        HttpRoundContinuation.ExitSuccess -> return
                        HttpRoundContinuation.ExitFailure -> return
                        // Covers both an executor-requested restart and every retry after a caught
                        // timeout or connectivity failure.
                        HttpRoundContinuation.RepeatFromScratchOrNetwork -> {
                            // Only executor outcomes set roundOutcome, so thrown-failure paths
                            // never match here. A restart that follows a ranged request is
                            // labelled FullOkWhileResuming.
                            if (
                                roundLoopStep.roundOutcome == ArtifactHttpRoundOutcome.RestartFromScratch &&
                                sessionAtRoundStart.resumeOffset > 0L
                            ) {
                                previousRoundResumeOffset = sessionAtRoundStart.resumeOffset
                                pendingResumeOffsetResetReason =
                                    ArtifactDownloadResumeOffsetResetReason.FullOkWhileResuming
                            }
                            // With the default limit of 2, the first two consecutive timeouts
                            // retry at indices 0 and 1. The third sees index 2, which is not below
                            // 2, so it emits the error.
                            if (roundLoopStep.recoveredFromTimedOut) {
                                downloadTimeoutAttemptIndex += 1
                            } else {
                                downloadTimeoutAttemptIndex = 0
                            }
                            // Keeps the reset tracker current so that a later fall to 0 can still
                            // be reported.
                            if (currentSession.resumeOffset > 0L) {
                                previousRoundResumeOffset = currentSession.resumeOffset
                            }
                        }
                        // A mismatch means a response body was fully processed, so the timeout and
                        // zero-progress counters start over.
                        HttpRoundContinuation.RepeatAfterDigestMismatch -> {
                            downloadTimeoutAttemptIndex = 0
                            zeroProgressRecoverableWallTime = Duration.ZERO
                            digestMismatchAttemptIndex += 1
                            // With a cap of 10, mismatches 1 to 10 retry and the 11th emits
                            // DigestIntegrityFailed.
                            if (emitFatalIfDigestRetriesExceeded(digestMismatchAttemptIndex = digestMismatchAttemptIndex)) {
                                return
                            }
                            if (currentSession.resumeOffset > 0L) {
                                previousRoundResumeOffset = currentSession.resumeOffset
                                pendingResumeOffsetResetReason =
                                    ArtifactDownloadResumeOffsetResetReason.DigestMismatch
                            }
                            currentSession = refreshAfterDigestMismatch(
                                session = currentSession,
                                artifactDiskDataSource = artifactDiskDataSource,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs one request and folds every outcome, normal or thrown, into a loop step. A normally
     * finished round resets the zero-progress time to zero.
     */
    private suspend fun FlowCollector<DownloadApplicationArtifactResult>.executeArtifactHttpRound(
        softwareReleasePackageRemoteDataSource: SoftwareReleasePackageRemoteDataSource,
        artifactDiskDataSource: ApplicationArtifactDiskDataSource,
        roundExecutor: ApplicationArtifactHttpRoundExecutor,
        downloadUrl: String,
        session: ApplicationArtifactDownloadSession,
        expectedSha256Hex: String,
        digestMismatchAttemptIndex: Int,
        downloadTimeoutAttemptIndex: Int,
        zeroProgressRecoverableWallTime: Duration,
    ): ArtifactHttpRoundLoopStep {
        try {
            // A range start is sent only for a positive offset; an offset of 0 means a plain full
            // request.
            logArtifactDownloadHttpRequest(
                session = session,
                byteRangeStart = session.resumeOffset.takeIf { it > 0L },
            )
            val statement = softwareReleasePackageRemoteDataSource.downloadApplicationArtifact(
                downloadUrl = downloadUrl,
                resumeFromByteCount = session.resumeOffset.takeIf { it > 0L },
            )
            // Passes the next cycle number so the executor's mismatch count matches the one the
            // loop takes afterwards. The emit lambda forwards the executor's results into this
            // flow in order.
            val roundResult = roundExecutor.execute(
                statement = statement,
                session = session,
                expectedDigestHex = expectedSha256Hex,
                nextDigestMismatchCycle = digestMismatchAttemptIndex + 1,
                maxDigestMismatchCycles = ARTIFACT_DOWNLOAD_MAX_MISMATCH_CYCLES,
                emit = { emit(it) },
            )
            logArtifactDownloadRoundOutcome(
                outcome = roundResult.outcome,
                session = roundResult.session,
                artifactDiskDataSource = artifactDiskDataSource,
            )
            // Zero-progress time is cleared here because a response was handled, whatever its
            // outcome.
            return ArtifactHttpRoundLoopStep(
                continuation = roundResult.outcome.mapRoundOutcomeToContinuation(),
                session = roundResult.session,
                timeWithoutProgressAtZeroBytes = Duration.ZERO,
                roundOutcome = roundResult.outcome,
            )
        } catch (networkInterrupted: ArtifactDownloadNetworkInterruptedException) {
            // Falls back to the wrapper itself when it carries no cause.
            val throwable = networkInterrupted.cause ?: networkInterrupted
            // A wrapped timeout gets the counted timeout handling.
            if (classifyArtifactDownloadFatalKind(throwable) == ArtifactDownloadFatalKind.TimedOut) {
                return handleThrowableDuringHttpRound(
                    throwable = throwable,
                    session = session,
                    downloadUrl = downloadUrl,
                    artifactDiskDataSource = artifactDiskDataSource,
                    downloadTimeoutAttemptIndex = downloadTimeoutAttemptIndex,
                    zeroProgressRecoverableWallTime = zeroProgressRecoverableWallTime,
                )
            }
            // Any other wrapped interruption goes to the recoverable path directly, without the
            // isRecoverableArtifactConnectivityIssue check.
            return continueAfterRecoverableConnectivityFailure(
                throwable = throwable,
                session = session,
                downloadUrl = downloadUrl,
                artifactDiskDataSource = artifactDiskDataSource,
                zeroProgressRecoverableWallTime = zeroProgressRecoverableWallTime,
            )
        } catch (throwable: Throwable) {
            // Also catches cancellation. The handler rethrows it before doing anything else.
            return handleThrowableDuringHttpRound(
                throwable = throwable,
                session = session,
                downloadUrl = downloadUrl,
                artifactDiskDataSource = artifactDiskDataSource,
                downloadTimeoutAttemptIndex = downloadTimeoutAttemptIndex,
                zeroProgressRecoverableWallTime = zeroProgressRecoverableWallTime,
            )
        }
    }

    /**
     * Exhaustive mapping, so adding a round outcome forces a decision here.
     */
    private fun ArtifactHttpRoundOutcome.mapRoundOutcomeToContinuation(): HttpRoundContinuation =
        when (this) {
            ArtifactHttpRoundOutcome.CompletedSuccess -> HttpRoundContinuation.ExitSuccess
            ArtifactHttpRoundOutcome.TerminalError -> HttpRoundContinuation.ExitFailure
            ArtifactHttpRoundOutcome.RestartFromScratch -> HttpRoundContinuation.RepeatFromScratchOrNetwork
            ArtifactHttpRoundOutcome.RestartDueToDigestMismatch -> HttpRoundContinuation.RepeatAfterDigestMismatch
        }

    /**
     * Sorts a thrown failure into three cases: a counted timeout retry, a recoverable connectivity
     * retry, or a fatal error that is emitted here.
     */
    private suspend fun FlowCollector<DownloadApplicationArtifactResult>.handleThrowableDuringHttpRound(
        throwable: Throwable,
        session: ApplicationArtifactDownloadSession,
        downloadUrl: String,
        artifactDiskDataSource: ApplicationArtifactDiskDataSource,
        downloadTimeoutAttemptIndex: Int,
        zeroProgressRecoverableWallTime: Duration,
    ): ArtifactHttpRoundLoopStep {
        throwable.rethrowIfCancellation()
        if (classifyArtifactDownloadFatalKind(throwable) == ArtifactDownloadFatalKind.TimedOut) {
            // The index counts earlier consecutive timeouts, so retry is allowed while fewer than
            // maxConsecutiveTimeoutRounds have already happened.
            val isMoreTimeoutRetryRemaining = downloadTimeoutAttemptIndex < maxConsecutiveTimeoutRounds
            logArtifactDownloadTimedOut(
                session = session,
                artifactDiskDataSource = artifactDiskDataSource,
                downloadUrl = downloadUrl,
                consecutiveTimeoutRounds = downloadTimeoutAttemptIndex,
                maxConsecutiveTimeoutRounds = maxConsecutiveTimeoutRounds,
                resumingSameFlow = isMoreTimeoutRetryRemaining,
            )
            // Giving up emits the classified timeout error. The session is refreshed from disk so
            // the loop's final session reflects what was written.
            if (!isMoreTimeoutRetryRemaining) {
                emit(classifyArtifactDownloadThrowable(throwable))
                return ArtifactHttpRoundLoopStep(
                    continuation = HttpRoundContinuation.ExitFailure,
                    session = session.refreshResumeOffsetFromDisk(artifactDiskDataSource),
                    timeWithoutProgressAtZeroBytes = zeroProgressRecoverableWallTime,
                )
            }
            // Waits for the poll delay and marks the step as recovered from a timeout, so the loop
            // increments the consecutive counter.
            val sessionAfterTimeoutWait = emitWaitingForNetworkAndRefreshResumeOffset(
                artifactDiskDataSource = artifactDiskDataSource,
                session = session,
            )
            return ArtifactHttpRoundLoopStep(
                continuation = HttpRoundContinuation.RepeatFromScratchOrNetwork,
                session = sessionAfterTimeoutWait,
                timeWithoutProgressAtZeroBytes = zeroProgressRecoverableWallTime,
                recoveredFromTimedOut = true,
            )
        }
        // Failures that are neither a timeout nor recoverable end the flow with a classified
        // error.
        return if (throwable.isRecoverableArtifactConnectivityIssue()) {
            continueAfterRecoverableConnectivityFailure(
                throwable = throwable,
                session = session,
                downloadUrl = downloadUrl,
                artifactDiskDataSource = artifactDiskDataSource,
                zeroProgressRecoverableWallTime = zeroProgressRecoverableWallTime,
            )
        } else {
            emit(classifyArtifactDownloadThrowable(throwable))
            ArtifactHttpRoundLoopStep(
                continuation = HttpRoundContinuation.ExitFailure,
                session = session,
                timeWithoutProgressAtZeroBytes = Duration.ZERO,
            )
        }
    }

    /**
     * Applies the zero-progress budget only when the file is still empty. When the file holds any
     * bytes, the failure is retried after a poll and the budget is reset.
     */
    private suspend fun FlowCollector<DownloadApplicationArtifactResult>.continueAfterRecoverableConnectivityFailure(
        throwable: Throwable,
        session: ApplicationArtifactDownloadSession,
        downloadUrl: String,
        artifactDiskDataSource: ApplicationArtifactDiskDataSource,
        zeroProgressRecoverableWallTime: Duration,
    ): ArtifactHttpRoundLoopStep {
        // Reads the real file length instead of the session offset, because the failed round may
        // have written bytes.
        val diskBytesNow = artifactDiskDataSource.existingArtifactLengthBytes(
            installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
            artifactZipFileName = session.artifactZipFileName,
        )
        // Some progress exists, so this failure neither counts toward nor is limited by
        // zeroProgressRecoveryWindow.
        if (diskBytesNow > 0L) {
            logArtifactDownloadRecoverableFailure(
                throwable = throwable,
                session = session,
                artifactDiskDataSource = artifactDiskDataSource,
                downloadUrl = downloadUrl,
                timeWithoutProgressAtZeroBytes = Duration.ZERO,
                zeroProgressRecoveryWindow = zeroProgressRecoveryWindow,
            )
            val sessionAfterRecoverableWait = emitWaitingForNetworkAndRefreshResumeOffset(
                artifactDiskDataSource = artifactDiskDataSource,
                session = session,
            )
            return ArtifactHttpRoundLoopStep(
                continuation = HttpRoundContinuation.RepeatFromScratchOrNetwork,
                session = sessionAfterRecoverableWait,
                timeWithoutProgressAtZeroBytes = Duration.ZERO,
            )
        }
        // Adds the poll delay rather than measured elapsed time. With the defaults of 2 s and 3
        // min, failures 1 to 89 wait, and the 90th reaches 180 s and emits Network before it would
        // sleep.
        val accumulatedZeroProgressWallTime = zeroProgressRecoverableWallTime + resumePollDelay
        logArtifactDownloadRecoverableFailure(
            throwable = throwable,
            session = session,
            artifactDiskDataSource = artifactDiskDataSource,
            downloadUrl = downloadUrl,
            timeWithoutProgressAtZeroBytes = accumulatedZeroProgressWallTime,
            zeroProgressRecoveryWindow = zeroProgressRecoveryWindow,
        )
        // Checked before sleeping, so the failure that reaches the window ends the flow without
        // another wait.
        if (accumulatedZeroProgressWallTime >= zeroProgressRecoveryWindow) {
            logArtifactDownloadZeroProgressRecoverableCapReached(
                session = session,
                artifactDiskDataSource = artifactDiskDataSource,
                downloadUrl = downloadUrl,
                timeWithoutProgressAtZeroBytes = accumulatedZeroProgressWallTime,
                zeroProgressRecoveryWindow = zeroProgressRecoveryWindow,
            )
            emit(DownloadApplicationArtifactResult.Error.Network)
            return ArtifactHttpRoundLoopStep(
                continuation = HttpRoundContinuation.ExitFailure,
                session = session,
                timeWithoutProgressAtZeroBytes = accumulatedZeroProgressWallTime,
            )
        }
        // Carries the accumulated time forward so the next empty-file failure keeps adding to it.
        val sessionAfterRecoverableWait = emitWaitingForNetworkAndRefreshResumeOffset(
            artifactDiskDataSource = artifactDiskDataSource,
            session = session,
        )
        return ArtifactHttpRoundLoopStep(
            continuation = HttpRoundContinuation.RepeatFromScratchOrNetwork,
            session = sessionAfterRecoverableWait,
            timeWithoutProgressAtZeroBytes = accumulatedZeroProgressWallTime,
        )
    }

    /**
     * Returns true after emitting the fatal result; the caller must then return from the loop.
     */
    private suspend fun FlowCollector<DownloadApplicationArtifactResult>.emitFatalIfDigestRetriesExceeded(
        digestMismatchAttemptIndex: Int,
    ): Boolean {
        if (digestMismatchAttemptIndex <= ARTIFACT_DOWNLOAD_MAX_MISMATCH_CYCLES) return false
        emit(DownloadApplicationArtifactResult.Error.DigestIntegrityFailed)
        return true
    }

    /**
     * Emits WaitingForNetwork with the current file length and the session total, sleeps for
     * resumePollDelay, then returns the session refreshed from disk. The delay is cancellable, so
     * cancelling the collector ends the wait.
     */
    private suspend fun FlowCollector<DownloadApplicationArtifactResult>.emitWaitingForNetworkAndRefreshResumeOffset(
        artifactDiskDataSource: ApplicationArtifactDiskDataSource,
        session: ApplicationArtifactDownloadSession,
    ): ApplicationArtifactDownloadSession {
        emit(
            DownloadApplicationArtifactResult.DownloadProgressUpdate.WaitingForNetwork(
                downloadedBytes = artifactDiskDataSource.existingArtifactLengthBytes(
                    installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
                    artifactZipFileName = session.artifactZipFileName,
                ),
                totalBytes = session.resourceTotalBytes,
            ),
        )
        // Read again for the log, separately from the emitted value.
        val downloadedByteCount = artifactDiskDataSource.existingArtifactLengthBytes(
            installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
            artifactZipFileName = session.artifactZipFileName,
        )
        logArtifactDownloadWaitingForNetworkPoll(
            delayMillis = resumePollDelay.inWholeMilliseconds,
            downloadedBytes = downloadedByteCount,
        )
        delay(resumePollDelay)
        val sessionWithPartialRefreshed = session.refreshResumeOffsetFromDisk(artifactDiskDataSource)
        logArtifactDownloadResumeOffsetRefreshed(
            session = sessionWithPartialRefreshed,
            artifactDiskDataSource = artifactDiskDataSource,
        )
        return sessionWithPartialRefreshed
    }

    /**
     * When the session already covers the known total size, verifies the digest on disk and
     * emits success or a fatal error; a mismatch deletes the artifact so the loop restarts.
     */
    private suspend fun FlowCollector<DownloadApplicationArtifactResult>.tryEmitSuccessWhenFullOnDiskAndDigestOk(
        artifactDiskDataSource: ApplicationArtifactDiskDataSource,
        session: ApplicationArtifactDownloadSession,
        expectedSha256Hex: String,
    ): EarlyDiskCompletionResult {
        // With no known total there is nothing to compare against, so the check is skipped.
        val knownTotalEarly = session.resourceTotalBytes ?: return EarlyDiskCompletionResult.NotApplicable
        // For example, with a total of 1000, an offset of 999 skips verification, while 1000 or
        // more verifies the file.
        if (session.resumeOffset < knownTotalEarly) return EarlyDiskCompletionResult.NotApplicable
        // Errors while resolving the path, hashing or deleting become a classified error result.
        // Cancellation is rethrown in onFailure.
        return runCatching {
            val path = artifactDiskDataSource.artifactDestinationAbsolutePath(
                installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
                artifactZipFileName = session.artifactZipFileName,
            )
            val actualSha256 = artifactDiskDataSource.computeSha256HexOfArtifact(
                installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
                artifactZipFileName = session.artifactZipFileName,
            )
            if (!ArtifactDigestIntegrityPolicy.matchesHex(
                    expected = expectedSha256Hex,
                    computed = actualSha256,
                )
            ) {
                logArtifactDownloadDigestMismatch(
                    session = session,
                    artifactDiskDataSource = artifactDiskDataSource,
                    expectedDigestHex = expectedSha256Hex,
                    actualDigestHex = actualSha256,
                    digestMismatchCycle = 1,
                    maxDigestMismatchCycles = ARTIFACT_DOWNLOAD_MAX_MISMATCH_CYCLES,
                )
                // Deleting the file keeps the next round from resuming onto bytes that failed
                // verification.
                artifactDiskDataSource.deletePartialArtifact(
                    installerPackagesDirectoryPath = session.installerPackagesDirectoryPath,
                    artifactZipFileName = session.artifactZipFileName,
                )
                return@runCatching EarlyDiskCompletionResult.DigestMismatchShouldRestart
            }
            // The path is resolved before hashing and is reported only once the digest matches.
            emit(DownloadApplicationArtifactResult.Success(artifactAbsolutePath = path))
            EarlyDiskCompletionResult.EmittedSuccess
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
        }.getOrElse { throwable ->
            emit(classifyArtifactDownloadThrowable(throwable))
            EarlyDiskCompletionResult.EmittedFatalError
        }
    }

    /**
     * Carries one round's effect back to the loop. recoveredFromTimedOut is true only on the
     * timeout-retry branch. roundOutcome is non-null only when the executor returned normally.
     */
    private data class ArtifactHttpRoundLoopStep(
        val continuation: HttpRoundContinuation,
        val session: ApplicationArtifactDownloadSession,
        val timeWithoutProgressAtZeroBytes: Duration,
        val recoveredFromTimedOut: Boolean = false,
        val roundOutcome: ArtifactHttpRoundOutcome? = null,
    )

    companion object {
        /**
         * Passed to the executor as its cap and checked by the loop; the flow fails once the
         * mismatch count exceeds it.
         */
        const val ARTIFACT_DOWNLOAD_MAX_MISMATCH_CYCLES: Int = 10

        /** Default cap before the download loop yields and returns a timeout failure to callers. */
        const val ARTIFACT_DOWNLOAD_MAX_CONSECUTIVE_TIMEOUT_ROUNDS_DEFAULT: Int = 2

        /** Default max continuous wall-time while resume offset remains `0` across recoverable retries. */
        internal val ARTIFACT_DOWNLOAD_ZERO_PROGRESS_RECOVERY_WINDOW_DEFAULT: Duration = 3.minutes

        /** Default poll delay while waiting for connectivity before the next round. */
        private val ARTIFACT_DOWNLOAD_RESUME_POLL_DELAY_DEFAULT: Duration = 2.seconds

        /**
         * NotApplicable lets the loop go on to an HTTP round. The two Emitted values end the loop,
         * and DigestMismatchShouldRestart counts a mismatch.
         */
        private enum class EarlyDiskCompletionResult {
            NotApplicable,
            EmittedSuccess,
            DigestMismatchShouldRestart,
            EmittedFatalError,
        }

        /**
         * The two Exit values end the loop. RepeatAfterDigestMismatch adds to the mismatch count,
         * and RepeatFromScratchOrNetwork only updates the timeout counter and reset tracking.
         */
        private enum class HttpRoundContinuation {
            ExitSuccess,
            ExitFailure,
            RepeatFromScratchOrNetwork,
            RepeatAfterDigestMismatch,
        }
    }
}
