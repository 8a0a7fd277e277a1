/*
 * Force-kills every Windows process with a given image name through taskkill, then confirms
 * through the host-process gateway that the POS host has stopped. invoke builds the command with
 * buildTaskkillCommand, hands it to the injected TaskkillProcessRunner and logs the outcome. Only
 * after that does it poll the gateway. The exit code and timeout flag are only logged, so success
 * is decided by the polling alone. A runner exception is logged and rethrown, and a host still
 * running after polling ends in an IllegalStateException.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.usecase

import com.vc.launcher.logging.LauncherLogger
import com.vc.launcher.logic.gateway.VcPosHostProcessGateway
import com.vc.launcher.logic.gateway.VcPosHostProcessStatus
import com.vc.launcher.process.windows.WindowsSystem32ExecutablePaths
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Windows: kills every process whose image name is `VC POS.exe`, then waits until the host is confirmed gone.
 *
 * Uses the `taskkill` executable under `Windows\System32` (resolved via
 * [com.vc.launcher.process.windows.WindowsSystem32ExecutablePaths]).
 */
internal class JvmTerminateVcPosProcessesUseCase(
    private val vcPosHostProcessGateway: VcPosHostProcessGateway,
    private val taskkillProcessRunner: TaskkillProcessRunner = DefaultTaskkillProcessRunner,
) : TerminateVcPosProcessesUseCase {

    /**
     * Switches to Dispatchers.IO so the non-suspending runner call does not occupy the caller's
     * dispatcher.
     */
    override suspend fun invoke() = withContext(Dispatchers.IO) {
        val imageName = "VC POS.exe"
        val command = buildTaskkillCommand(imageName)
        LauncherLogger.i(LOG_TAG) { "taskkill start: ${command.joinToString(" ")}" }

        // getOrThrow rethrows the runner's exception after logging it, so polling is skipped and
        // the caller sees the original failure.
        val outcome =
            runCatching {
                taskkillProcessRunner.run(command)
            }.onFailure { thr ->
                LauncherLogger.e(LOG_TAG, thr) { "taskkill failed" }
            }.getOrThrow()

        if (!outcome.finishedWithinTimeout) {
            LauncherLogger.w(LOG_TAG) { "taskkill did not finish within ${TASKKILL_WAIT_TIMEOUT_SECONDS}s; process destroyed forcibly" }
        }
        LauncherLogger.i(LOG_TAG) {
            "taskkill finished=${outcome.finishedWithinTimeout} exitCode=${outcome.exitCode}"
        }

        // error throws IllegalStateException, the failure the interface promises when the host
        // outlives the polls.
        if (!waitUntilHostNotRunning()) {
            val message = "VC POS host still running after taskkill and post-terminate poll"
            LauncherLogger.e(LOG_TAG) { message }
            error(message)
        }
    }

    /**
     * Worst case is 10 checks, each followed by a 500 ms delay, then an eleventh check, about 5 s
     * of waiting in all. It returns true as soon as any check reports NotRunning.
     */
    private suspend fun waitUntilHostNotRunning(): Boolean {
        repeat(POLL_ATTEMPTS) { index ->
            if (vcPosHostProcessGateway.queryHostProcessStatus() == VcPosHostProcessStatus.NotRunning) {
                LauncherLogger.d(LOG_TAG) { "host confirmed stopped after poll attempt ${index + 1}" }
                return true
            }
            delay(POLL_INTERVAL_MS)
        }
        return vcPosHostProcessGateway.queryHostProcessStatus() == VcPosHostProcessStatus.NotRunning
    }

    private companion object {
        private const val LOG_TAG = "VcPosTerminate"

        /** Polls up to [POLL_ATTEMPTS] times, [POLL_INTERVAL_MS] ms apart, before one final check. */
        private const val POLL_ATTEMPTS = 10
        private const val POLL_INTERVAL_MS = 500L
    }
}

/**
 * How long [DefaultTaskkillProcessRunner] waits for taskkill before destroying it.
 */
internal const val TASKKILL_WAIT_TIMEOUT_SECONDS = 5L

/**
 * /F forces termination and /IM matches by image name, so every process with that name is targeted
 * rather than one PID.
 */
internal fun buildTaskkillCommand(imageName: String): List<String> {
    val taskkill = WindowsSystem32ExecutablePaths.resolveSystem32Executable("taskkill.exe")
    return listOf(
        taskkill,
        "/F",
        "/IM",
        imageName,
    )
}
