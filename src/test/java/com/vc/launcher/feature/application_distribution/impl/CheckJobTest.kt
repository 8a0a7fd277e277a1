/*
 * Checks how the on-disk readiness check classifies the installer folder: Absent, Incomplete with
 * received and expected byte counts, or Complete with the path of the zip it chose. The first test
 * drives the check through the component's CheckArtifact intent and waits for the UI state. The
 * other tests write files into the temporary folder and call the readiness use case straight from
 * a fresh harness's Koin graph. The release fixture is built from a seeded 4,096-byte payload, so
 * every file written with the default bytes counts as whole.
 */
package com.vc.launcher.feature.application_distribution.impl

import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionIntent
import com.vc.launcher.feature.application_distribution.api.model.ApplicationArtifactOnDiskReadinessUi
import com.vc.launcher.feature.application_distribution.impl.domain.model.ApplicationArtifactOnDiskReadiness
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.ResolveApplicationArtifactOnDiskReadinessUseCase
import com.vc.launcher.testing.LauncherHarness
import com.vc.launcher.testing.TARGET_ZIP_NAME
import com.vc.launcher.testing.releasePackage
import java.nio.file.Path
import kotlin.io.path.deleteExisting
import kotlin.io.path.writeBytes
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class CheckJobTest {
    @TempDir
    lateinit var installerDirectory: Path

    /**
     * The fixed seed makes the payload identical on every run, so files written from it always
     * match the release built on the next line.
     */
    private val payload = Random(5).nextBytes(4_096)
    /**
     * The URL is never fetched in these tests. The expected size of 4_096 equals the payload
     * length, which is why a copy of the payload reads as Complete.
     */
    private val release = releasePackage("http://localhost/not-downloaded.zip", payload, expectedSize = 4_096)

    /**
     * The default bytes are the full payload, so a plain write produces a complete zip under that
     * name.
     */
    private fun write(fileName: String, bytes: ByteArray = payload) = installerDirectory.resolve(fileName).writeBytes(bytes)

    /**
     * The expected value holds the absolute path string, so the equality checks which file the
     * check picked, not only that one was whole.
     */
    private fun complete(fileName: String) =
        ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Complete(4_096, installerDirectory.resolve(fileName).toString())

    /** Runs the readiness use case as the start's graph builds it. */
    private fun readiness(installerPackagesDirectoryPath: String = installerDirectory.toString(), targetSyncRevision: Int = 7) =
        runBlocking {
            // Each call builds and closes its own harness, so the installer folder and the target
            // revision are the only inputs that change between calls.
            LauncherHarness(installerPackagesDirectoryPath, release.copy(syncRevision = targetSyncRevision)).use { launcher ->
                launcher.koin.get<ResolveApplicationArtifactOnDiskReadinessUseCase>().invoke()
            }
        }

    @Test
    fun `check tells an absent, a half-written and a whole zip apart`() = runBlocking<Unit> {
        LauncherHarness(installerDirectory.toString(), release).use { launcher ->
            launcher.component.intent(ApplicationDistributionIntent.CheckArtifact)
            // Nothing has been written yet, so the state must settle on Absent.
            launcher.awaitState { it.readiness == ApplicationArtifactOnDiskReadinessUi.Absent }

            // Only the first 1,000 bytes are written, so the state reports 1,000 received of 4,096
            // expected.
            write(TARGET_ZIP_NAME, payload.copyOf(1_000))
            launcher.component.intent(ApplicationDistributionIntent.CheckArtifact)
            launcher.awaitState {
                it.readiness == ApplicationArtifactOnDiskReadinessUi.WithReceivedBytes.Incomplete(1_000, 4_096)
            }

            // Overwriting the file with the full payload turns the same name into a
            // Complete(4_096).
            write(TARGET_ZIP_NAME)
            launcher.component.intent(ApplicationDistributionIntent.CheckArtifact)
            launcher.awaitState { it.readiness == ApplicationArtifactOnDiskReadinessUi.WithReceivedBytes.Complete(4_096) }
        }
    }

    @Test
    fun `the primary name wins over the fallback, which wins over an incomplete primary`() {
        // Installed revision 6 with target 6: VcPos-1.2.0-sync-6-to-6.zip, then VcPos-1.2.0-sync-5-to-6.zip.
        write("VcPos-1.2.0-sync-5-to-6.zip")
        // Both names are now complete; the one whose start revision equals the target is
        // preferred.
        write("VcPos-1.2.0-sync-6-to-6.zip")
        assertEquals(complete("VcPos-1.2.0-sync-6-to-6.zip"), readiness(targetSyncRevision = 6))

        // Truncating the primary zip to 10 bytes makes it incomplete, so the complete fallback
        // name is returned instead.
        write("VcPos-1.2.0-sync-6-to-6.zip", payload.copyOf(10))
        assertEquals(complete("VcPos-1.2.0-sync-5-to-6.zip"), readiness(targetSyncRevision = 6))
    }

    @Test
    fun `the folder scan picks the complete zip of the highest start revision, then by name`() {
        // The names with the letters a and b have no numeric start revision; they only matter once
        // every numeric candidate is gone.
        write("VcPos-1.2.0-sync-a-to-7.zip")
        write("VcPos-1.2.0-sync-b-to-7.zip")
        write("VcPos-1.2.0-sync-3-to-7.zip")
        write("VcPos-1.2.0-sync-4-to-7.zip")
        // Start revision 5 is the highest, but the file holds 10 bytes, so it is skipped and the
        // complete 4 wins over 3.
        write("VcPos-1.2.0-sync-5-to-7.zip", payload.copyOf(10))
        assertEquals(complete("VcPos-1.2.0-sync-4-to-7.zip"), readiness())

        installerDirectory.resolve("VcPos-1.2.0-sync-3-to-7.zip").deleteExisting()
        installerDirectory.resolve("VcPos-1.2.0-sync-4-to-7.zip").deleteExisting()
        // With only the letter-named zips left, b is picked over a.
        assertEquals(complete("VcPos-1.2.0-sync-b-to-7.zip"), readiness())
    }

    @Test
    fun `a full-size zip with the wrong digest is incomplete, and a blank folder setting reads as absent`() {
        // The file has the right length but different bytes, so it reads as Incomplete(4_096,
        // 4_096). Size alone is therefore not enough for Complete.
        write(TARGET_ZIP_NAME, ByteArray(4_096))
        assertEquals(ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete(4_096, 4_096), readiness())
        // A blank folder setting gives Absent rather than an error.
        assertEquals(ApplicationArtifactOnDiskReadiness.Absent, readiness(installerPackagesDirectoryPath = " "))
    }
}
