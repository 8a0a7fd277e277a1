/*
 * Implements the installer artifact file operations on java.nio, and every method resolves its
 * file as the folder path joined with the zip name. The writer truncates the file to a resume
 * offset and appends the incoming body. The size, hash and listing helpers let a caller decide
 * whether that file is complete, matches its digest or must be deleted. No state is kept between
 * calls.
 */
package com.vc.launcher.disk

import com.vc.launcher.model.VcPosInstallerArtifactNaming
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * [ApplicationArtifactDiskDataSource] on java.nio.
 */
class JvmApplicationArtifactDiskDataSource : ApplicationArtifactDiskDataSource {

    override fun existingArtifactLengthBytes(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): Long {
        val file = artifactPath(installerPackagesDirectoryPath, artifactZipFileName)
        // A directory or another non-regular file at the path counts as 0, just like a missing
        // file.
        return if (file.isRegularFile()) Files.size(file) else 0L
    }

    override fun deletePartialArtifact(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ) {
        Files.deleteIfExists(artifactPath(installerPackagesDirectoryPath, artifactZipFileName))
    }

    override fun artifactDestinationAbsolutePath(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): String = artifactPath(installerPackagesDirectoryPath, artifactZipFileName).toAbsolutePath().toString()

    override fun computeSha256HexOfArtifact(
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): String {
        // The file is streamed in blocks, so its size never has to fit in memory; a failure to
        // open or read it propagates to the caller.
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(artifactPath(installerPackagesDirectoryPath, artifactZipFileName)).use { input ->
            val buffer = ByteArray(BUFFER_SIZE_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Java's formatter turns each byte, negative ones included, into two lower-case hex
        // digits, so a 32-byte SHA-256 digest always gives 64 characters.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    override fun listInstallerArtifactZipFileNames(installerPackagesDirectoryPath: String): List<String> {
        val directory = Paths.get(installerPackagesDirectoryPath)
        // A missing path, or a path that is a plain file, gives an empty list rather than an
        // exception.
        if (!directory.isDirectory()) return emptyList()
        return directory.listDirectoryEntries()
            .filter { it.isRegularFile() && VcPosInstallerArtifactNaming.matchesInstallerArtifactZipFileName(it.name) }
            .map { it.name }
            .sorted()
    }

    override suspend fun writeArtifactBodyFromReader(
        incomingBody: ArtifactIncomingBodyReader,
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
        resumeOffsetBytes: Long,
        fallbackTotalBytes: Long?,
        contentLengthIfFullRequest: Long?,
        onProgress: suspend (downloadedBytes: Long, totalBytes: Long?) -> Unit,
    ): String {
        val file = artifactPath(installerPackagesDirectoryPath, artifactZipFileName)
        // Taking the absolute path first gives a parent folder even when the folder argument is
        // empty or relative.
        Files.createDirectories(file.toAbsolutePath().parent)
        // A known expected size wins over the response length; when both are null, every progress
        // report carries a null total.
        val totalBytes = fallbackTotalBytes ?: contentLengthIfFullRequest
        // The open options leave out TRUNCATE_EXISTING, so bytes already on disk survive the open
        // and a download can resume after them.
        FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use { channel ->
            // Bytes past the resume offset are not part of this response, so they are cut off
            // before appending.
            channel.truncate(resumeOffsetBytes)
            // With offset 0 the file is emptied and rewritten; with an offset of 5 MiB the first 5
            // MiB stay and the new bytes follow them.
            channel.position(resumeOffsetBytes)
            val buffer = ByteArray(BUFFER_SIZE_BYTES)
            var bytesOnDisk = resumeOffsetBytes
            // Starts at the resume offset, so the first report comes only after a full step of new
            // bytes has been written in this call.
            var reportedBytesOnDisk = resumeOffsetBytes
            while (true) {
                val read =
                    try {
                        incomingBody.readInto(buffer)
                    } catch (failure: Throwable) {
                        // Only a failure of the reader is wrapped; an error from the channel write
                        // below escapes unwrapped, so a body failure can be told apart from a disk
                        // failure.
                        throw ArtifactFileTransferFailure(failure)
                    }
                if (read < 0) break
                val block = ByteBuffer.wrap(buffer, 0, read)
                // A single channel write may take only part of the block, so the loop repeats
                // until every byte read is on disk.
                while (block.hasRemaining()) channel.write(block)
                bytesOnDisk += read
                // Progress is reported once per step and not for every small network packet.
                if (bytesOnDisk - reportedBytesOnDisk >= PROGRESS_STEP_BYTES) {
                    reportedBytesOnDisk = bytesOnDisk
                    onProgress(bytesOnDisk, totalBytes)
                }
            }
            // Reports the tail that is smaller than a step: 2.5 MiB from offset 0, read in full 64
            // KiB blocks, is reported at 1 MiB, 2 MiB and 2.5 MiB; an empty body from offset 0
            // sends no report.
            if (bytesOnDisk != reportedBytesOnDisk) onProgress(bytesOnDisk, totalBytes)
        }
        return file.toAbsolutePath().toString()
    }

    /**
     * Every method goes through this join, so all of them address the same file for the same pair
     * of arguments.
     */
    private fun artifactPath(installerPackagesDirectoryPath: String, artifactZipFileName: String): Path =
        Paths.get(installerPackagesDirectoryPath, artifactZipFileName)

    private companion object {
        const val BUFFER_SIZE_BYTES = 64 * 1024
        // One MiB of new bytes between progress reports.
        const val PROGRESS_STEP_BYTES = 1024L * 1024L
    }
}
