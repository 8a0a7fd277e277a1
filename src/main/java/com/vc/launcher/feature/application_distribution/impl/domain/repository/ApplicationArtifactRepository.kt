/*
 * Abstracts access to release artifacts: reading release package metadata, inspecting an artifact
 * file by directory and file name, and streaming a download. The inspection methods take the same
 * directory and file-name pair that downloadApplicationArtifact receives.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.repository

import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.logic.model.SoftwareReleasePackage
import kotlinx.coroutines.flow.Flow

interface ApplicationArtifactRepository {
    suspend fun getSoftwareReleasePackage(): SoftwareReleasePackage?

    /**
     * Length in bytes of an existing artifact file.
     */
    suspend fun getExistingArtifactLengthBytes(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): Long

    /**
     * Hex SHA-256 of the on-disk artifact.
     */
    suspend fun computeArtifactSha256Hex(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): String

    suspend fun resolveArtifactAbsolutePath(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): String

    suspend fun listInstallerArtifactZipFileNames(installerPackagesDirectoryPath: String): List<String>

    /**
     * Returns a flow rather than a single value, so callers can observe progress and network waits
     * as well as the success or error results.
     */
    suspend fun downloadApplicationArtifact(
        url: String,
        installerPackagesDirectoryPath: String,
        discardExistingArtifact: Boolean,
        artifactZipFileName: String,
        expectedDigestHex: String,
    ): Flow<DownloadApplicationArtifactResult>
}
