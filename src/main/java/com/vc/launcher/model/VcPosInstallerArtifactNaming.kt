package com.vc.launcher.model

/**
 * Mask of VC POS installer zip names: `VcPos-*.zip`, in any letter case.
 */
object VcPosInstallerArtifactNaming {
    /**
     * matches needs the whole name to fit the pattern, so extra text before or after the name
     * fails.
     */
    private val INSTALLER_ARTIFACT_ZIP_FILE_NAME_REGEX = Regex("VcPos-.*\\.zip", RegexOption.IGNORE_CASE)

    fun matchesInstallerArtifactZipFileName(fileName: String): Boolean =
        INSTALLER_ARTIFACT_ZIP_FILE_NAME_REGEX.matches(fileName)
}
