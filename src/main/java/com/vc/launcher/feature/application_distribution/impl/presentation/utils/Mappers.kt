/*
 * Turns domain results into what the presentation layer uses: readiness into its UI model,
 * download errors into log labels and message resources, and install errors into message
 * resources. Every function is a when expression with one branch per subtype, so a new domain case
 * will not compile until it is mapped here. The container uses toUiModel when it checks the
 * artifact, the log label in its download warning, and both message mappers to build
 * ShowErrorMessage actions.
 */
package com.vc.launcher.feature.application_distribution.impl.presentation.utils

import com.vc.launcher.application_distribution.feature.api.resources.Res
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_download_failed
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_download_failed_configuration
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_download_failed_digest
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_download_failed_http
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_download_failed_network
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_download_failed_timeout
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_install_error_distribution_installation_failed
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_install_error_executable_not_found
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_install_error_start_failed
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_install_error_unexpected
import com.vc.launcher.feature.application_distribution.api.model.ApplicationArtifactOnDiskReadinessUi
import com.vc.launcher.feature.application_distribution.impl.domain.model.ApplicationArtifactOnDiskReadiness
import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.feature.application_distribution.impl.domain.result.InstallVcPosFromDownloadsResult
import org.jetbrains.compose.resources.StringResource

/**
 * Readiness is copied case by case. Incomplete keeps both counts, so Incomplete(received 300,
 * expected 1000) becomes the UI Incomplete(300, 1000), while Complete keeps only its received
 * bytes, since no expected size is carried across for it.
 */
internal fun ApplicationArtifactOnDiskReadiness.toUiModel(): ApplicationArtifactOnDiskReadinessUi =
    when (this) {
        ApplicationArtifactOnDiskReadiness.Absent -> ApplicationArtifactOnDiskReadinessUi.Absent
        is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete -> {
            ApplicationArtifactOnDiskReadinessUi.WithReceivedBytes.Incomplete(
                receivedBytes = receivedBytes,
                expectedBytes = expectedBytes,
            )
        }
        is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Complete -> {
            ApplicationArtifactOnDiskReadinessUi.WithReceivedBytes.Complete(
                receivedBytes = receivedBytes,
            )
        }
    }

/**
 * The fixed labels follow the subtype names and are not taken from the class or its toString, so a
 * Network error logs as "download ended with Network".
 */
internal fun DownloadApplicationArtifactResult.Error.downloadErrorLogLabel(): String =
    when (this) {
        is DownloadApplicationArtifactResult.Error.Configuration -> "Configuration"
        is DownloadApplicationArtifactResult.Error.TimedOut -> "TimedOut"
        is DownloadApplicationArtifactResult.Error.Network -> "Network"
        is DownloadApplicationArtifactResult.Error.HttpResponse -> "HttpResponse"
        is DownloadApplicationArtifactResult.Error.DigestIntegrityFailed -> "DigestIntegrityFailed"
        is DownloadApplicationArtifactResult.Error.Unknown -> "Unknown"
    }

/**
 * Each known error type gets its own message. Unknown falls back to the general download-failed
 * resource, which no other branch uses.
 */
internal fun DownloadApplicationArtifactResult.Error.downloadErrorMessageResource(): StringResource =
    when (this) {
        is DownloadApplicationArtifactResult.Error.Configuration ->
            Res.string.vc_launcher_application_distribution_download_failed_configuration
        is DownloadApplicationArtifactResult.Error.TimedOut ->
            Res.string.vc_launcher_application_distribution_download_failed_timeout
        is DownloadApplicationArtifactResult.Error.Network ->
            Res.string.vc_launcher_application_distribution_download_failed_network
        is DownloadApplicationArtifactResult.Error.HttpResponse ->
            Res.string.vc_launcher_application_distribution_download_failed_http
        is DownloadApplicationArtifactResult.Error.DigestIntegrityFailed ->
            Res.string.vc_launcher_application_distribution_download_failed_digest
        is DownloadApplicationArtifactResult.Error.Unknown ->
            Res.string.vc_launcher_application_distribution_download_failed
    }

/**
 * DistributionInstallationFailed also covers the case where the container finds no distribution or
 * no packages directory. UnexpectedError is the message for any exception caught during install
 * and launch.
 */
internal fun InstallVcPosFromDownloadsResult.Error.installErrorMessageResource(): StringResource =
    when (this) {
        is InstallVcPosFromDownloadsResult.Error.DistributionInstallationFailed ->
            Res.string.vc_launcher_application_distribution_install_error_distribution_installation_failed
        is InstallVcPosFromDownloadsResult.Error.VcPosExecutableNotFound ->
            Res.string.vc_launcher_application_distribution_install_error_executable_not_found
        is InstallVcPosFromDownloadsResult.Error.VcPosStartFailed ->
            Res.string.vc_launcher_application_distribution_install_error_start_failed
        is InstallVcPosFromDownloadsResult.Error.UnexpectedError ->
            Res.string.vc_launcher_application_distribution_install_error_unexpected
    }
