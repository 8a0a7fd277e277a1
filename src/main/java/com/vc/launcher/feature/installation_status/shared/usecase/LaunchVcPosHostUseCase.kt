/*
 * Starts the VC POS host for a request, unless a host is already running, and reports which of the
 * two happened. The process check and the detached start both run on the IO dispatcher. Both
 * branches are logged together with the request's launch context.
 */
package com.vc.launcher.feature.installation_status.shared.usecase

import com.vc.launcher.logging.LauncherLogger
import com.vc.launcher.logic.gateway.VcPosHostProcessGateway
import com.vc.launcher.logic.gateway.VcPosHostProcessStatus
import com.vc.launcher.process.windows.DetachedGuiProcessLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Why the host is being started. */
enum class LaunchVcPosHostContext {
    /** Started right after an install. */
    PostInstallAuto,
}

/**
 * The path is the executable that gets started; the context only appears in the log lines.
 */
data class LaunchVcPosHostRequest(
    val executableAbsolutePath: String,
    val launchContext: LaunchVcPosHostContext,
)

sealed interface LaunchVcPosHostOutcome {
    /** A host was already running, so no second one was started. */
    data object HostAlreadyRunning : LaunchVcPosHostOutcome

    /**
     * Both flags are copied unchanged from the result of
     * DetachedGuiProcessLauncher.startExecutable.
     */
    data class Spawned(
        val started: Boolean,
        val foregroundGranted: Boolean,
    ) : LaunchVcPosHostOutcome
}

/**
 * Starts the VC POS host detached, unless one is running already.
 */
class LaunchVcPosHostUseCase(
    private val vcPosHostProcessGateway: VcPosHostProcessGateway,
) {
    suspend operator fun invoke(request: LaunchVcPosHostRequest): LaunchVcPosHostOutcome =
        withContext(Dispatchers.IO) {
            // A running host ends the call before any start is attempted, and only an info line is
            // logged.
            if (vcPosHostProcessGateway.queryHostProcessStatus() == VcPosHostProcessStatus.Running) {
                LauncherLogger.i(LOG_TAG) { "host already running (${request.launchContext})" }
                return@withContext LaunchVcPosHostOutcome.HostAlreadyRunning
            }
            val result = DetachedGuiProcessLauncher.startExecutable(request.executableAbsolutePath)
            LauncherLogger.i(LOG_TAG) {
                "host start (${request.launchContext}): ${request.executableAbsolutePath} started=${result.started}"
            }
            LaunchVcPosHostOutcome.Spawned(started = result.started, foregroundGranted = result.foregroundGranted)
        }

    private companion object {
        const val LOG_TAG = "LaunchVcPosHost"
    }
}
