/*
 * Covers the unzip-and-launch path and stopping the running program. The InstallAndLaunch intent
 * must extract the newest zip into a folder named like the zip without its extension. It then
 * starts the VC POS.exe found anywhere inside, saves that folder as the install directory and
 * emits VcPosLaunched with the executable path. Through the intent, a program already running is
 * stopped before the new one starts. A direct call of the install use case keeps it running and
 * still reports started. Process state is read through a separate VcPosHostProcessGateway. The
 * taskkill test swaps in a runner that records commands and kills nothing.
 */
package com.vc.launcher.feature.application_distribution.impl

import com.vc.launcher.application_distribution.feature.api.resources.Res
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_install_error_distribution_installation_failed
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionAction
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionIntent
import com.vc.launcher.feature.application_distribution.impl.domain.result.InstallVcPosFromDownloadsResult
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.InstallVcPosFromDownloadsUseCase
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.JvmTerminateVcPosProcessesUseCase
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.TaskkillOutcome
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.TaskkillProcessRunner
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.TerminateVcPosProcessesUseCase
import com.vc.launcher.logic.gateway.VcPosHostProcessGateway
import com.vc.launcher.logic.gateway.VcPosHostProcessStatus
import com.vc.launcher.logic.repository.UserSettingsRepository
import com.vc.launcher.testing.LauncherHarness
import com.vc.launcher.testing.TARGET_ZIP_NAME
import com.vc.launcher.testing.VC_POS_STAND_IN
import com.vc.launcher.testing.startVcPosStandIn
import com.vc.launcher.testing.stopProcessesUnder
import com.vc.launcher.testing.writeZip
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.util.concurrent.TimeUnit
import kotlin.io.path.createDirectories
import kotlin.io.path.setLastModifiedTime
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class InstallJobTest {
    @TempDir
    lateinit var installerDirectory: Path

    /**
     * This gateway is not taken from the launcher's graph; it is used only to query whether the
     * host process is running.
     */
    private val gateway = VcPosHostProcessGateway()
    /**
     * Both paths are recomputed on each access because installerDirectory is only set once JUnit
     * injects the temp folder.
     */
    private val zip: Path get() = installerDirectory.resolve(TARGET_ZIP_NAME)
    /**
     * The folder the target zip is expected to be extracted into.
     */
    private val installDirectory: Path get() = installerDirectory.resolve("VcPos-1.2.0-sync-6-to-7")

    /** Every program a test starts, itself or through the launcher, lies under its folder. */
    @AfterTest
    fun stopStartedPrograms() = stopProcessesUnder(installerDirectory)

    /** A copy of the POS stand-in in its own folder, started as the test's child. */
    private fun startRunningVcPos(): Process {
        // The copy sits in its own subfolder: it stays under the temp folder, so the after-test
        // cleanup reaches it, but it is outside the extraction target.
        val executable = installerDirectory.resolve("running").createDirectories().resolve("VC POS.exe")
        Files.copy(VC_POS_STAND_IN, executable)
        return startVcPosStandIn(executable)
    }

    @Test
    fun `install unzips the newest zip and starts the program in it`() = runBlocking<Unit> {
        // The older zip has another version and revision; it only has to lose the choice of which
        // zip to install.
        val olderZip = installerDirectory.resolve("VcPos-1.1.0-sync-0-to-6.zip")
        writeZip(olderZip, mapOf("VC POS.exe" to null))
        // The modification time is set 3,600,000 ms (one hour) back, so the target zip is the
        // newest by time.
        olderZip.setLastModifiedTime(FileTime.fromMillis(System.currentTimeMillis() - 3_600_000))
        // The executable is nested under app/, so the install must search subfolders. The launched
        // path below includes app/.
        writeZip(zip, mapOf("app/VC POS.exe" to null))

        LauncherHarness(installerDirectory.toString(), softwareReleasePackage = null).use { launcher ->
            launcher.component.intent(ApplicationDistributionIntent.InstallAndLaunch)

            val executable = installDirectory.resolve("app/VC POS.exe").toString()
            // The action carries the absolute path of the executable inside the extracted folder.
            assertEquals(ApplicationDistributionAction.VcPosLaunched(executable), launcher.nextAction())
            assertEquals(VcPosHostProcessStatus.Running, gateway.queryHostProcessStatus())
            // A successful install records the extraction folder as the application install
            // directory.
            assertEquals(
                installDirectory.toString(),
                launcher.koin.get<UserSettingsRepository>().currentSettings.applicationInstallDirectory,
            )

            // The program is terminated through the graph's use case, so this test leaves nothing
            // running, and the status must then read NotRunning.
            launcher.koin.get<TerminateVcPosProcessesUseCase>().invoke()
            assertEquals(VcPosHostProcessStatus.NotRunning, gateway.queryHostProcessStatus())
        }
    }

    @Test
    fun `a running program is stopped before the install starts the new one`() = runBlocking<Unit> {
        val running = startRunningVcPos()
        writeZip(zip, mapOf("VC POS.exe" to null))

        LauncherHarness(installerDirectory.toString(), softwareReleasePackage = null).use { launcher ->
            launcher.component.intent(ApplicationDistributionIntent.InstallAndLaunch)
            assertIs<ApplicationDistributionAction.VcPosLaunched>(launcher.nextAction())
        }
        // The old process exiting within 5 seconds shows the intent stopped it. The Running status
        // afterwards comes from the newly launched one.
        assertTrue(running.waitFor(5, TimeUnit.SECONDS))
        assertEquals(VcPosHostProcessStatus.Running, gateway.queryHostProcessStatus())
    }

    @Test
    fun `a program already running is kept and counts as started`() = runBlocking<Unit> {
        val running = startRunningVcPos()
        writeZip(zip, mapOf("VC POS.exe" to null))

        LauncherHarness(installerDirectory.toString(), softwareReleasePackage = null).use { launcher ->
            val result = launcher.koin.get<InstallVcPosFromDownloadsUseCase>().invoke(zip.toString())

            val executable = installDirectory.resolve("VC POS.exe").toString()
            // The third field is true although nothing new was started, because a program already
            // running counts as started.
            assertEquals(InstallVcPosFromDownloadsResult.Success(installDirectory.toString(), executable, true), result)
            // No live process lists the new executable's path among its arguments, so the install
            // did not launch it. Processes whose arguments are hidden count as an empty list.
            assertTrue(ProcessHandle.allProcesses().noneMatch { executable in it.info().arguments().orElse(emptyArray()) })
        }
        assertTrue(running.isAlive)
    }

    @Test
    fun `a zip without the program, a corrupt zip and no zip end in install errors`() = runBlocking<Unit> {
        LauncherHarness(installerDirectory.toString(), softwareReleasePackage = null).use { launcher ->
            val install = launcher.koin.get<InstallVcPosFromDownloadsUseCase>()
            // A valid zip that holds no VC POS.exe ends in VcPosExecutableNotFound.
            writeZip(zip, mapOf("readme.txt" to byteArrayOf(1)))
            assertEquals(InstallVcPosFromDownloadsResult.Error.VcPosExecutableNotFound, install(zip.toString()))

            // A text file under the zip name cannot be extracted and ends in
            // DistributionInstallationFailed.
            zip.writeText("not a zip")
            assertEquals(InstallVcPosFromDownloadsResult.Error.DistributionInstallationFailed, install(zip.toString()))
            // After both failures no install directory was ever recorded in the settings.
            assertNull(launcher.koin.get<UserSettingsRepository>().currentSettings.applicationInstallDirectory)
        }
        // With no zip in the folder, the intent reports the installation-failed message.
        val emptyFolder = installerDirectory.resolve("empty").createDirectories()
        LauncherHarness(emptyFolder.toString(), softwareReleasePackage = null).use { launcher ->
            launcher.component.intent(ApplicationDistributionIntent.InstallAndLaunch)
            assertEquals(
                ApplicationDistributionAction.ShowErrorMessage(
                    Res.string.vc_launcher_application_distribution_install_error_distribution_installation_failed,
                ),
                launcher.nextAction(),
            )
        }
    }

    @Test
    fun `the stop fails when the program is still up after taskkill`() = runBlocking<Unit> {
        // The runner records each command and reports a finished run with exit code 0 without
        // killing anything, so the program stays up.
        val running = startRunningVcPos()
        val commands = mutableListOf<List<String>>()
        val taskkillThatKillsNothing =
            object : TaskkillProcessRunner {
                override fun run(command: List<String>): TaskkillOutcome {
                    commands += command
                    return TaskkillOutcome(finishedWithinTimeout = true, exitCode = 0)
                }
            }

        // The use case checks the process again after taskkill and throws IllegalStateException
        // because it is still running.
        assertFailsWith<IllegalStateException> { JvmTerminateVcPosProcessesUseCase(gateway, taskkillThatKillsNothing).invoke() }
        // Exactly one command is expected: taskkill.exe from System32 under SystemRoot, with /F
        // and /IM for the image name VC POS.exe.
        assertEquals(
            listOf(listOf(Path.of(System.getenv("SystemRoot"), "System32", "taskkill.exe").toString(), "/F", "/IM", "VC POS.exe")),
            commands,
        )
        // The stand-alone copy still being alive shows the runner was the only way the use case
        // tried to kill it.
        assertTrue(running.isAlive)
    }
}
