/*
 * Runs the feature's store, which turns each intent into a suspend handler that works on the
 * pipeline context. Lasting data such as the readiness of the zip and the download byte counts
 * goes into the state. One-off results such as error messages and the launched executable's path
 * are sent as actions. The download handler collects a flow of results until it ends, and on
 * success it calls the check handler again so the readiness is up to date. The install handler
 * runs its steps in order (stop VC-POS, read the settings, resolve the distribution, install) and
 * turns each outcome, including an exception, into one result before emitting it.
 */
package com.vc.launcher.feature.application_distribution.impl.presentation.container

import com.vc.launcher.coroutines.rethrowIfCancellation
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionAction
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionContainer
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionIntent
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionState
import com.vc.launcher.feature.application_distribution.impl.domain.port.ArtifactDownloadErrorLogger
import com.vc.launcher.feature.application_distribution.impl.domain.repository.VcPosInstallRepository
import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.feature.application_distribution.impl.domain.result.InstallVcPosFromDownloadsResult
import com.vc.launcher.feature.application_distribution.impl.domain.result.VcPosDistributionResolutionResult
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.DownloadApplicationArtifactUseCase
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.InstallVcPosFromDownloadsUseCase
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.ResolveApplicationArtifactOnDiskReadinessUseCase
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.TerminateVcPosProcessesUseCase
import com.vc.launcher.feature.application_distribution.impl.presentation.utils.downloadErrorLogLabel
import com.vc.launcher.feature.application_distribution.impl.presentation.utils.downloadErrorMessageResource
import com.vc.launcher.feature.application_distribution.impl.presentation.utils.installErrorMessageResource
import com.vc.launcher.feature.application_distribution.impl.presentation.utils.toUiModel
import com.vc.launcher.logging.LauncherLogger
import com.vc.launcher.logic.repository.UserSettingsRepository
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.dsl.store

/**
 * The alias shortens the receiver of the private handlers below, which need updateState and action
 * from the pipeline.
 */
private typealias ApplicationDistributionPipelineContext =
    PipelineContext<ApplicationDistributionState, ApplicationDistributionIntent, ApplicationDistributionAction>

/**
 * Контейнер фичи: проверка zip на диске, его скачивание и установка с запуском VC-POS.
 * Интенты обрабатываются по одному, так что скачивание и установка не пересекаются.
 */
internal class ApplicationDistributionContainerImpl(
    private val downloadApplicationArtifactUseCase: DownloadApplicationArtifactUseCase,
    private val resolveApplicationArtifactOnDiskReadinessUseCase: ResolveApplicationArtifactOnDiskReadinessUseCase,
    private val installVcPosFromDownloadsUseCase: InstallVcPosFromDownloadsUseCase,
    private val terminateVcPosProcessesUseCase: TerminateVcPosProcessesUseCase,
    private val vcPosInstallRepository: VcPosInstallRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val artifactDownloadErrorLogger: ArtifactDownloadErrorLogger,
) : ApplicationDistributionContainer {

    // As a fun interface, the factory can be given as a lambda, and it returns the concrete type
    // rather than the interface.
    fun interface Factory : ApplicationDistributionContainer.Factory {
        override fun create(): ApplicationDistributionContainerImpl
    }

    // The store is built once, when the container is constructed, and starts from the default
    // state, so fields such as the byte counts begin unset until an intent fills them.
    override val store: Store<ApplicationDistributionState, ApplicationDistributionIntent, ApplicationDistributionAction> =
        store(initial = ApplicationDistributionState()) {
            // Each intent maps to exactly one handler, and the handler suspends until its work is
            // done, so DownloadArtifact holds this reduce call for the whole length of the
            // download flow.
            reduce { intent ->
                when (intent) {
                    ApplicationDistributionIntent.CheckArtifact -> checkArtifact()
                    ApplicationDistributionIntent.DownloadArtifact -> downloadArtifact()
                    ApplicationDistributionIntent.InstallAndLaunch -> installAndLaunch()
                }
            }
        }

    // Only the readiness field is replaced, so any progress fields set by a running download stay
    // as they are.
    private suspend fun ApplicationDistributionPipelineContext.checkArtifact() {
        val readiness = resolveApplicationArtifactOnDiskReadinessUseCase().toUiModel()
        updateState { copy(readiness = readiness) }
    }

    /**
     * Progress goes into the state; Success clears it and checks the zip again, so the state shows
     * the finished file. An error is logged and reaches the user as a message.
     */
    private suspend fun ApplicationDistributionPipelineContext.downloadArtifact() {
        // The state is updated at each emission, so the UI follows the download byte by byte and
        // not only at its end.
        downloadApplicationArtifactUseCase().collect { result ->
            when (result) {
                is DownloadApplicationArtifactResult.DownloadProgressUpdate -> updateState {
                    // WaitingForNetwork is a kind of progress update, so it still carries byte
                    // counts, and only that subtype sets the flag. For example, a plain update
                    // with 400 of 1000 bytes gives downloadedBytes 400, totalBytes 1000 and a
                    // false flag.
                    copy(
                        downloadedBytes = result.downloadedBytes,
                        totalBytes = result.totalBytes,
                        isWaitingForNetwork =
                            result is DownloadApplicationArtifactResult.DownloadProgressUpdate.WaitingForNetwork,
                    )
                }
                is DownloadApplicationArtifactResult.Success -> {
                    // The progress is cleared before the re-check, so the state never shows old
                    // byte counts next to a fresh readiness such as Complete.
                    updateState { copy(downloadedBytes = null, totalBytes = null, isWaitingForNetwork = false) }
                    checkArtifact()
                }
                is DownloadApplicationArtifactResult.Error -> {
                    // The error is written twice: in full through the logger port, and as a short
                    // type label in the feature's warning log.
                    artifactDownloadErrorLogger.logDownloadFlowTerminalError(result)
                    LauncherLogger.w(LOG_TAG) { "download ended with ${result.downloadErrorLogLabel()}" }
                    // This is the same reset as on success, so a failed download leaves no
                    // progress bar behind, and the message goes out as an action rather than
                    // staying in the state.
                    updateState { copy(downloadedBytes = null, totalBytes = null, isWaitingForNetwork = false) }
                    action(ApplicationDistributionAction.ShowErrorMessage(result.downloadErrorMessageResource()))
                }
            }
        }
    }

    /**
     * Stops a running VC-POS first, so its files can be replaced. No zip found reads as a failed
     * installation, a failed stop as an unexpected error.
     */
    private suspend fun ApplicationDistributionPipelineContext.installAndLaunch() {
        // The try block and the catch block each produce an InstallVcPosFromDownloadsResult, so
        // the emission step after them handles every outcome in one way.
        val result =
            try {
                // If stopping the processes throws, the catch below turns it into UnexpectedError,
                // and no install is attempted.
                terminateVcPosProcessesUseCase()
                val installerPackagesDirectoryPath =
                    userSettingsRepository.getCurrentSettings().installerPackagesDirectoryPath
                val distribution =
                    if (installerPackagesDirectoryPath.isNullOrBlank()) {
                        VcPosDistributionResolutionResult.Error.NotFound
                    } else {
                        vcPosInstallRepository.resolveDistribution(installerPackagesDirectoryPath)
                    }
                when (distribution) {
                    is VcPosDistributionResolutionResult.Resolved ->
                        installVcPosFromDownloadsUseCase(distribution.artifactAbsolutePath)
                    VcPosDistributionResolutionResult.Error.NotFound ->
                        InstallVcPosFromDownloadsResult.Error.DistributionInstallationFailed
                }
            } catch (throwable: Throwable) {
                throwable.rethrowIfCancellation()
                // Any throwable that passes the cancellation check, from termination, the
                // settings, resolution or installation, is logged with its stack trace and becomes
                // UnexpectedError.
                LauncherLogger.e(LOG_TAG, throwable) { "install and launch failed" }
                InstallVcPosFromDownloadsResult.Error.UnexpectedError
            }
        // On success, the executable path is handed to the UI as an action. Each error is mapped
        // to its own message resource.
        when (result) {
            is InstallVcPosFromDownloadsResult.Success ->
                action(ApplicationDistributionAction.VcPosLaunched(result.executableAbsolutePath))
            is InstallVcPosFromDownloadsResult.Error ->
                action(ApplicationDistributionAction.ShowErrorMessage(result.installErrorMessageResource()))
        }
    }

    private companion object {
        /**
         * Both the warning on a failed download and the error on a failed install are written
         * under this tag.
         */
        const val LOG_TAG = "ApplicationDistribution"
    }
}
