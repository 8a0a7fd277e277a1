package com.vc.launcher.disk

import com.vc.launcher.model.VcPosInstallerArtifactNaming
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Files of a VC POS installation: the installer zips in a folder, the folder each one is unpacked
 * into, and where `VC POS.exe` may stand in it.
 */
class VcPosInstallDiskDataSource {

    /** The installer zip in the folder modified last; null when there is none or no folder. */
    fun findNewestZipFileInDirectory(directoryAbsolutePath: String): Path? {
        val directory = Paths.get(directoryAbsolutePath)
        if (!directory.isDirectory()) return null
        // The newest file is chosen by modification time, not by the version in its name.
        return directory.listDirectoryEntries()
            .filter { it.isRegularFile() && VcPosInstallerArtifactNaming.matchesInstallerArtifactZipFileName(it.name) }
            .maxByOrNull { it.getLastModifiedTime() }
    }

    /** Folder beside the zip, named as the zip without `.zip`: `VcPos-1.2.zip` gives `VcPos-1.2`. */
    fun siblingVcPosInstallDirectory(artifactZipPath: Path): Path {
        val zipName = artifactZipPath.name
        // The check ignores case: `VcPos-1.2.ZIP` also gives `VcPos-1.2`.
        val hasZipExtension = zipName.endsWith(ZIP_EXTENSION, ignoreCase = true)
        return artifactZipPath.resolveSibling(if (hasZipExtension) zipName.dropLast(ZIP_EXTENSION.length) else zipName)
    }

    /** Unpacks every entry of the zip into [targetDirectory], replacing files already there. */
    fun extractZipArchiveToDirectory(artifactZipPath: Path, targetDirectory: Path) {
        ZipFile(artifactZipPath.toFile()).use { zip ->
            for (entry in zip.entries()) {
                val target = targetDirectory.resolve(entry.name)
                if (entry.isDirectory) {
                    Files.createDirectories(target)
                } else {
                    // A zip may list files without directory entries, so each file's parent is
                    // created here.
                    Files.createDirectories(target.parent)
                    zip.getInputStream(entry).use { input ->
                        Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }
    }

    /** `VC POS.exe` in the install root first, then in each direct subfolder, by name. */
    fun candidateExecutablePaths(applicationInstallDirectoryRoot: Path): List<Path> {
        val subdirectories =
            if (applicationInstallDirectoryRoot.isDirectory()) {
                // Subfolders are sorted so the candidate order is the same on every run.
                applicationInstallDirectoryRoot.listDirectoryEntries().filter { it.isDirectory() }.sorted()
            } else {
                emptyList()
            }
        // Only paths are built here; whether each executable exists is not checked.
        return (listOf(applicationInstallDirectoryRoot) + subdirectories).map { it.resolve(VC_POS_EXECUTABLE_NAME) }
    }

    private companion object {
        const val ZIP_EXTENSION = ".zip"
        const val VC_POS_EXECUTABLE_NAME = "VC POS.exe"
    }
}
