/*
 * Logs a terminal download-flow error together with whatever context can be gathered at that
 * moment. It reads the current release package, builds the installer zip name from it when it
 * exists, and reads the configured installer directory. All of these values, plus the error, are
 * handed to logArtifactDownloadFatal under a fixed reason string.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.logging

import com.vc.launcher.feature.application_distribution.impl.data.download.runtime.logArtifactDownloadFatal
import com.vc.launcher.feature.application_distribution.impl.domain.ApplicationArtifactNaming
import com.vc.launcher.feature.application_distribution.impl.domain.port.ArtifactDownloadErrorLogger
import com.vc.launcher.feature.application_distribution.impl.domain.repository.ApplicationArtifactRepository
import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import com.vc.launcher.logic.repository.UserSettingsRepository

internal class ArtifactDownloadErrorLoggerImpl(
    private val applicationArtifactRepository: ApplicationArtifactRepository,
    private val softwareReleaseRepository: SoftwareReleaseRepository,
    private val userSettingsRepository: UserSettingsRepository,
) : ArtifactDownloadErrorLogger {
    override suspend fun logDownloadFlowTerminalError(error: DownloadApplicationArtifactResult.Error) {
        // This may be null. The log call still runs in that case, with both the download URL and
        // the zip file name passed as null.
        val info = applicationArtifactRepository.getSoftwareReleasePackage()
        val artifactZipFileName =
            info?.let {
                // The name mixes the package's display version and target revision with the
                // installed revision from the sync state as it is at logging time.
                ApplicationArtifactNaming.buildArtifactInstallerZipName(
                    applicationDisplayVersion = it.version,
                    cachedSyncRevision = softwareReleaseRepository.currentSyncState.installedRevision,
                    targetSyncRevision = it.syncRevision,
                )
            }
        logArtifactDownloadFatal(
            reason = "download flow terminal",
            downloadUrl = info?.downloadUrl,
            artifactZipFileName = artifactZipFileName,
            installerPackagesDirectoryPath = userSettingsRepository.currentSettings.installerPackagesDirectoryPath,
            error = error,
        )
    }
}
