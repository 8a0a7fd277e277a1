package com.vc.launcher.model

/**
 * User settings of the launcher; a null path means it has not been chosen yet.
 */
data class UserSettings(
    val installerPackagesDirectoryPath: String?,
    val applicationInstallDirectory: String?,
)
