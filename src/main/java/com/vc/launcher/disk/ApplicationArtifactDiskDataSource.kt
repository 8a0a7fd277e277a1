package com.vc.launcher.disk

/**
 * Installer zip files on disk, each named by its folder and its file name.
 */
interface ApplicationArtifactDiskDataSource {
    /** Length of the file in bytes, 0 when it does not exist. */
    fun existingArtifactLengthBytes(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): Long

    /** Deletes the file if it exists. */
    fun deletePartialArtifact(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    )

    /**
     * Absolute path where the file is or will be written; the file need not exist.
     */
    fun artifactDestinationAbsolutePath(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): String

    /** Lower-case hex SHA-256 of the whole file; throws when the file cannot be read. */
    fun computeSha256HexOfArtifact(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): String

    /** Names of the installer zips in the folder, sorted; empty when the folder does not exist. */
    fun listInstallerArtifactZipFileNames(installerPackagesDirectoryPath: String): List<String>

    /**
     * Writes [incomingBody] into the file from [resumeOffsetBytes] on, creating the folder, and
     * returns the file's absolute path. After each block it reports the bytes on disk so far and
     * the total, [fallbackTotalBytes] or else [contentLengthIfFullRequest]. A failure of the
     * incoming body is thrown as [ArtifactFileTransferFailure].
     */
    suspend fun writeArtifactBodyFromReader(
        incomingBody: ArtifactIncomingBodyReader,
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
        resumeOffsetBytes: Long,
        fallbackTotalBytes: Long?,
        contentLengthIfFullRequest: Long?,
        onProgress: suspend (downloadedBytes: Long, totalBytes: Long?) -> Unit,
    ): String
}
