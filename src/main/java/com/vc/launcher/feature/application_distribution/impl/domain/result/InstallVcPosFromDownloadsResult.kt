/*
 * Outcome of installing from downloads: a success carrying two absolute paths and a
 * foregroundGranted flag, or one of four parameterless error cases.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.result

sealed interface InstallVcPosFromDownloadsResult {
    data class Success(
        val installDirectoryAbsolutePath: String,
        val executableAbsolutePath: String,
        val foregroundGranted: Boolean,
    ) : InstallVcPosFromDownloadsResult

    /**
     * Sealed, so a when over Error is exhaustive without an else branch.
     */
    sealed interface Error : InstallVcPosFromDownloadsResult {
        data object DistributionInstallationFailed : Error

        data object VcPosExecutableNotFound : Error

        data object VcPosStartFailed : Error

        data object UnexpectedError : Error
    }
}
