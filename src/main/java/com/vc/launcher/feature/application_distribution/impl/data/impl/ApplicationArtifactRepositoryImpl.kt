/*
 * Gives one entry point for an application's release package and its installer zip by combining
 * the stored package record, disk operations on the artifact and a download coordinator. Disk
 * queries pass straight through to the disk data source. Downloads run through the coordinator,
 * and each result is checked before it reaches the caller so that the first positive total size
 * reported is written into the stored package record. The local data source is the shared state
 * between reads and that write.
 */
package com.vc.launcher.feature.application_distribution.impl.data.impl

import com.vc.launcher.database.datasource.SoftwareReleasePackageLocalDataSource
import com.vc.launcher.disk.ApplicationArtifactDiskDataSource
import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.feature.application_distribution.impl.data.download.runtime.ApplicationArtifactDownloadSessionCoordinator
import com.vc.launcher.feature.application_distribution.impl.data.utils.toDomain
import com.vc.launcher.feature.application_distribution.impl.domain.repository.ApplicationArtifactRepository
import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.logic.model.SoftwareReleasePackage
import com.vc.launcher.network.remote.software_release_package.datasource.SoftwareReleasePackageRemoteDataSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

/**
 * The remote data source is not kept as a field; it only reaches the coordinator built below.
 */
class ApplicationArtifactRepositoryImpl(
    softwareReleasePackageRemoteDataSource: SoftwareReleasePackageRemoteDataSource,
    private val artifactDiskDataSource: ApplicationArtifactDiskDataSource,
    private val softwareReleasePackageLocalDataSource: SoftwareReleasePackageLocalDataSource
) : ApplicationArtifactRepository {

    /**
     * Built once per repository, so every download from this instance shares one coordinator and
     * the same disk data source as the direct disk calls.
     */
    private val downloadCoordinator =
        ApplicationArtifactDownloadSessionCoordinator(
            softwareReleasePackageRemoteDataSource = softwareReleasePackageRemoteDataSource,
            artifactDiskDataSource = artifactDiskDataSource
        )

    /**
     * Gives null when nothing is stored, because the safe call skips the mapping.
     */
    override suspend fun getSoftwareReleasePackage(): SoftwareReleasePackage? {
        return softwareReleasePackageLocalDataSource
            .get()
            ?.toDomain()
    }

    override suspend fun getExistingArtifactLengthBytes(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String
    ): Long {
        return artifactDiskDataSource.existingArtifactLengthBytes(installerPackagesDirectoryPath, artifactZipFileName)
    }

    override suspend fun computeArtifactSha256Hex(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String
    ): String {
        return artifactDiskDataSource.computeSha256HexOfArtifact(installerPackagesDirectoryPath, artifactZipFileName)
    }

    override suspend fun resolveArtifactAbsolutePath(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String
    ): String {
        return artifactDiskDataSource.artifactDestinationAbsolutePath(
            installerPackagesDirectoryPath,
            artifactZipFileName
        )
    }

    override suspend fun listInstallerArtifactZipFileNames(installerPackagesDirectoryPath: String): List<String> {
        return artifactDiskDataSource.listInstallerArtifactZipFileNames(installerPackagesDirectoryPath)
    }

    override suspend fun downloadApplicationArtifact(
        url: String,
        installerPackagesDirectoryPath: String,
        discardExistingArtifact: Boolean,
        artifactZipFileName: String,
        expectedDigestHex: String
    ): Flow<DownloadApplicationArtifactResult> {
        // The returned flow does nothing until collected, and onEach suspends each emission until
        // the size check and any write finish; an exception from that write ends the flow for the
        // collector.
        return downloadCoordinator
            .downloadApplicationArtifact(
                url = url,
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                discardExistingArtifact = discardExistingArtifact,
                artifactZipFileName = artifactZipFileName,
                expectedDigestHex = expectedDigestHex
            )
            .onEach { result ->
                persistExpectedArtifactSizeFromDownloadProgress(result)
            }
    }

    // Stores the reported total size once, if the stored package doesn't have one yet.
    private suspend fun persistExpectedArtifactSizeFromDownloadProgress(
        result: DownloadApplicationArtifactResult
    ) {
        // Only progress and waiting-for-network results carry a size; any other result, or a null
        // total on those two, leaves through the elvis return.
        val totalBytes =
            when (result) {
                is DownloadApplicationArtifactResult.DownloadProgressUpdate.Progress -> result.totalBytes
                is DownloadApplicationArtifactResult.DownloadProgressUpdate.WaitingForNetwork -> result.totalBytes
                else -> null
            } ?: return
        // Zero or negative totals are ignored, so an unknown size is never stored.
        if (totalBytes <= 0L) return
        val current = softwareReleasePackageLocalDataSource.get() ?: return
        // The first positive total wins: if 1048576 is stored, a later report of 2000000 changes
        // nothing.
        if (current.expectedArtifactSizeBytes != null) return
        softwareReleasePackageLocalDataSource.upsert(current.copy(expectedArtifactSizeBytes = totalBytes))
    }
}
