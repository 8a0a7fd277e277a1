/*
 * Abstracts the VcPos install lifecycle: resolving a distribution from a downloads directory,
 * installing it, locating the installed executable and launching it.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.repository

import com.vc.launcher.feature.application_distribution.impl.domain.result.VcPosDistributionResolutionResult

interface VcPosInstallRepository {
    suspend fun resolveDistribution(
        downloadsDirectoryAbsolutePath: String,
    ): VcPosDistributionResolutionResult

    suspend fun installDistribution(
        artifactAbsolutePath: String,
    ): String?

    suspend fun findInstalledVcPosExecutable(
        applicationInstallDirectoryAbsolutePath: String,
    ): String?

    suspend fun launchVcPos(
        executableAbsolutePath: String,
    ): Boolean
}
