/*
 * Installs a downloaded VC POS artifact on the IO dispatcher, starts the host, and maps each stage
 * to a result. invoke wraps executeInstall, which gets the install directory from the install
 * repository and then the executable inside that directory. It then saves the directory in user
 * settings and asks the launch use case to start the host in PostInstallAuto context. The settings
 * write happens only after both lookups succeed and before the launch is tried.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.usecase

import com.vc.launcher.feature.application_distribution.impl.domain.repository.VcPosInstallRepository
import com.vc.launcher.feature.application_distribution.impl.domain.result.InstallVcPosFromDownloadsResult
import com.vc.launcher.feature.installation_status.shared.usecase.LaunchVcPosHostContext
import com.vc.launcher.feature.installation_status.shared.usecase.LaunchVcPosHostOutcome
import com.vc.launcher.feature.installation_status.shared.usecase.LaunchVcPosHostRequest
import com.vc.launcher.feature.installation_status.shared.usecase.LaunchVcPosHostUseCase
import com.vc.launcher.logic.repository.UserSettingsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs a known downloaded VC POS artifact and then starts the VC POS host.
 *
 * Example:
 * - Installation fails: returns [InstallVcPosFromDownloadsResult.Error.DistributionInstallationFailed].
 * - No executable in the installed directory: returns [InstallVcPosFromDownloadsResult.Error.VcPosExecutableNotFound].
 * - Host does not start: returns [InstallVcPosFromDownloadsResult.Error.VcPosStartFailed].
 * - Unexpected exception: returns [InstallVcPosFromDownloadsResult.Error.UnexpectedError].
 */
class InstallVcPosFromDownloadsUseCase(
    private val userSettingsRepository: UserSettingsRepository,
    private val vcPosInstallRepository: VcPosInstallRepository,
    private val launchVcPosHostUseCase: LaunchVcPosHostUseCase,
) {
    suspend operator fun invoke(artifactAbsolutePath: String): InstallVcPosFromDownloadsResult =
        withContext(Dispatchers.IO) {
            try {
                executeInstall(knownArtifactAbsolutePath = artifactAbsolutePath)
            } catch (cancellationException: CancellationException) {
                // Cancellation is rethrown so the coroutine's cancellation still propagates
                // instead of being reported as UnexpectedError; this catch must stay ahead of the
                // Throwable catch to take effect.
                throw cancellationException
            } catch (_: Throwable) {
                // Any other failure, including one thrown by the repositories, the settings update
                // or the launch use case, becomes UnexpectedError.
                InstallVcPosFromDownloadsResult.Error.UnexpectedError
            }
        }

    private suspend fun executeInstall(knownArtifactAbsolutePath: String): InstallVcPosFromDownloadsResult {
        // A null directory from the repository ends the flow with DistributionInstallationFailed,
        // before any executable lookup or settings change.
        val applicationInstallDirectoryPath: String =
            vcPosInstallRepository.installDistribution(
                artifactAbsolutePath = knownArtifactAbsolutePath,
            ) ?: return InstallVcPosFromDownloadsResult.Error.DistributionInstallationFailed
        val executableAbsolutePath: String =
            vcPosInstallRepository.findInstalledVcPosExecutable(applicationInstallDirectoryPath)
                ?: return InstallVcPosFromDownloadsResult.Error.VcPosExecutableNotFound

        // Because this runs before the launch, a later VcPosStartFailed still leaves the new
        // install directory saved in settings.
        userSettingsRepository.updateSettings {
            it.copy(applicationInstallDirectory = applicationInstallDirectoryPath)
        }
        val launchOutcome =
            launchVcPosHostUseCase(
                request = LaunchVcPosHostRequest(
                    executableAbsolutePath = executableAbsolutePath,
                    launchContext = LaunchVcPosHostContext.PostInstallAuto,
                ),
            )
        // A host that is already running counts as started, so only a Spawned outcome with started
        // false yields VcPosStartFailed.
        val started = when (launchOutcome) {
            is LaunchVcPosHostOutcome.HostAlreadyRunning -> true
            is LaunchVcPosHostOutcome.Spawned -> launchOutcome.started
        }
        if (!started) {
            return InstallVcPosFromDownloadsResult.Error.VcPosStartFailed
        }
        // This is reached only once the host is running; an already-running host reports
        // foreground as granted.
        val foregroundGranted = when (launchOutcome) {
            is LaunchVcPosHostOutcome.HostAlreadyRunning -> true
            is LaunchVcPosHostOutcome.Spawned -> launchOutcome.foregroundGranted
        }
        return InstallVcPosFromDownloadsResult.Success(
            installDirectoryAbsolutePath = applicationInstallDirectoryPath,
            executableAbsolutePath = executableAbsolutePath,
            foregroundGranted = foregroundGranted,
        )
    }
}
