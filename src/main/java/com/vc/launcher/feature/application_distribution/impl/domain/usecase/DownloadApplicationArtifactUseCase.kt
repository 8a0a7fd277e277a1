/*
 * Builds a cold flow that downloads the current release package's installer zip into the user's
 * installer directory, then records the package's sync revision once the download succeeds. It
 * reads the package from the artifact repository, the directory from user settings and the
 * installed revision from the release repository. From these it derives the zip name and whether
 * an existing file must be discarded, then relays every download result to the collector. Nothing
 * runs until the flow is collected.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.usecase

import com.vc.launcher.feature.application_distribution.impl.domain.ApplicationArtifactNaming
import com.vc.launcher.feature.application_distribution.impl.domain.repository.ApplicationArtifactRepository
import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import com.vc.launcher.logic.repository.UserSettingsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DownloadApplicationArtifactUseCase(
    private val applicationArtifactRepository: ApplicationArtifactRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val softwareReleaseRepository: SoftwareReleaseRepository
) {
    operator fun invoke(): Flow<DownloadApplicationArtifactResult> = flow {
        val softwareReleasePackage = applicationArtifactRepository.getSoftwareReleasePackage()
        // A missing package ends the flow with a single Configuration error, and no download is
        // attempted.
        if (softwareReleasePackage == null) {
            emit(DownloadApplicationArtifactResult.Error.Configuration)
        } else {
            val downloadDirectoryPath = userSettingsRepository.getCurrentSettings().installerPackagesDirectoryPath
            // A null or blank directory is treated the same way as a missing package.
            if (downloadDirectoryPath.isNullOrBlank()) {
                emit(DownloadApplicationArtifactResult.Error.Configuration)
            } else {
                val syncState = softwareReleaseRepository.getCurrentSyncState()
                // The installed revision, not the stored sync revision, is the base that both
                // naming and the discard rule compare with the package's sync revision.
                val baseRevision = syncState.installedRevision

                val targetFileName = ApplicationArtifactNaming.buildArtifactInstallerZipName(
                    applicationDisplayVersion = softwareReleasePackage.version,
                    cachedSyncRevision = baseRevision,
                    targetSyncRevision = softwareReleasePackage.syncRevision
                )
                
                // The length of any file already under the target name goes into the discard
                // decision along with both revisions.
                val existingPartialBytes = applicationArtifactRepository.getExistingArtifactLengthBytes(downloadDirectoryPath, targetFileName)
                val shouldOverwrite = ApplicationArtifactNaming.shouldDiscardExistingInstallerForDownload(
                    cachedSyncRevision = baseRevision,
                    targetSyncRevision = softwareReleasePackage.syncRevision,
                    existingPartialBytesForTargetArtifact = existingPartialBytes
                )

                applicationArtifactRepository.downloadApplicationArtifact(
                    softwareReleasePackage.downloadUrl,
                    downloadDirectoryPath,
                    discardExistingArtifact = shouldOverwrite,
                    artifactZipFileName = targetFileName,
                    expectedDigestHex = softwareReleasePackage.digest
                ).collect { result ->
                    emit(result)
                    // The sync revision advances only after a Success result has been emitted;
                    // other results leave the stored sync state unchanged.
                    if (result is DownloadApplicationArtifactResult.Success) {
                        softwareReleaseRepository.updateSyncState { 
                            it.copy(syncRevision = softwareReleasePackage.syncRevision)
                        }
                    }
                }
            }
        }
    }
}
