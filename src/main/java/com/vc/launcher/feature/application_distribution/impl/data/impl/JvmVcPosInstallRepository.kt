/*
 * Runs the four install steps as suspend functions that move their blocking file and process work
 * onto the IO dispatcher, so they can be called from any coroutine context. Data passes between
 * steps as absolute path strings: the resolved zip path feeds installation, whose install
 * directory feeds executable lookup, whose result feeds launch. Disk layout choices come from the
 * data source; the repository keeps no mutable state.
 */
package com.vc.launcher.feature.application_distribution.impl.data.impl

import com.vc.launcher.disk.VcPosInstallDiskDataSource
import com.vc.launcher.feature.application_distribution.impl.domain.repository.VcPosInstallRepository
import com.vc.launcher.feature.application_distribution.impl.domain.result.VcPosDistributionResolutionResult
import com.vc.launcher.logging.LauncherLogger
import com.vc.launcher.process.windows.DetachedGuiProcessLauncher
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * JVM [VcPosInstallRepository]: resolves the newest VC-POS zip via [vcPosInstallDiskDataSource], extracts it
 * to a sibling install directory, finds the installed executable and launches it detached via
 * `DetachedGuiProcessLauncher`.
 */
class JvmVcPosInstallRepository(
    private val vcPosInstallDiskDataSource: VcPosInstallDiskDataSource,
) : VcPosInstallRepository {

    override suspend fun resolveDistribution(
        downloadsDirectoryAbsolutePath: String,
    ): VcPosDistributionResolutionResult = withContext(Dispatchers.IO) {
        // A null result means no zip was found and becomes NotFound rather than an exception.
        val newest: Path? = vcPosInstallDiskDataSource.findNewestZipFileInDirectory(downloadsDirectoryAbsolutePath)
        if (newest != null) {
            VcPosDistributionResolutionResult.Resolved(artifactAbsolutePath = newest.toAbsolutePath().toString())
        } else {
            VcPosDistributionResolutionResult.Error.NotFound
        }
    }

    override suspend fun installDistribution(artifactAbsolutePath: String): String? = withContext(Dispatchers.IO) {
        // Like runCatching, but cancellation is rethrown instead of being captured as a failure.
        val installResult: Result<String> = try {
            // Normalizing removes redundant segments before the sibling directory is derived, e.g.
            // /d/x/../a.zip becomes /d/a.zip.
            val artifactPath: Path = Paths.get(artifactAbsolutePath).toAbsolutePath().normalize()
            val applicationInstallDirectory: Path =
                vcPosInstallDiskDataSource.siblingVcPosInstallDirectory(artifactZipPath = artifactPath)
            // createDirectories does not fail when the directory already exists, so installing
            // again into the same place is not rejected here.
            Files.createDirectories(applicationInstallDirectory)
            vcPosInstallDiskDataSource.extractZipArchiveToDirectory(
                artifactPath,
                applicationInstallDirectory,
            )
            Result.success(applicationInstallDirectory.toAbsolutePath().toString())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            // Catching Throwable means errors from path parsing, directory creation or extraction
            // all end up as a failed Result.
            Result.failure(throwable)
        }
        // Failures are logged with their cause, and getOrNull then turns them into a null return;
        // success yields the install directory path.
        installResult.onFailure { throwable ->
            LauncherLogger.e(
                LOG_TAG,
                throwable = throwable,
            ) { "installDistribution: extractZipArchiveToDirectory failed for $artifactAbsolutePath" }
        }.getOrNull()
    }

    override suspend fun findInstalledVcPosExecutable(applicationInstallDirectoryAbsolutePath: String): String? =
        withContext(Dispatchers.IO) {
            val root: Path = Paths.get(applicationInstallDirectoryAbsolutePath).toAbsolutePath().normalize()
            vcPosInstallDiskDataSource
                .candidateExecutablePaths(applicationInstallDirectoryRoot = root)
                .firstOrNull { path -> Files.exists(path) && Files.isRegularFile(path) }
                ?.toAbsolutePath()
                ?.toString()
        }

    override suspend fun launchVcPos(executableAbsolutePath: String): Boolean = withContext(Dispatchers.IO) {
        // Only the started flag of the launch result reaches the caller.
        DetachedGuiProcessLauncher.startExecutable(executableAbsolutePath = executableAbsolutePath).started
    }

    private companion object {
        const val LOG_TAG: String = "JvmVcPosInstallRepository"
    }
}
