/*
 * Runs the download end to end inside the harness against a local ReleaseServer. A
 * DownloadArtifact intent that succeeds must leave the exact payload under the target zip name and
 * a Complete state with the payload size. It must also advance the sync revision to
 * TARGET_SYNC_REVISION and store the expected artifact size in the local package record. Failures
 * must reach the user as a ShowErrorMessage action carrying a string resource: one message for an
 * HTTP status failure, another for missing configuration.
 */
package com.vc.launcher.feature.application_distribution.impl

import com.vc.launcher.application_distribution.feature.api.resources.Res
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_download_failed_configuration
import com.vc.launcher.application_distribution.feature.api.resources.vc_launcher_application_distribution_download_failed_http
import com.vc.launcher.database.datasource.SoftwareReleasePackageLocalDataSource
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionAction
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionIntent
import com.vc.launcher.feature.application_distribution.api.model.ApplicationArtifactOnDiskReadinessUi
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import com.vc.launcher.testing.LauncherHarness
import com.vc.launcher.testing.ReleaseServer
import com.vc.launcher.testing.TARGET_SYNC_REVISION
import com.vc.launcher.testing.TARGET_ZIP_NAME
import com.vc.launcher.testing.releasePackage
import java.nio.file.Path
import kotlin.io.path.readBytes
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class DownloadJobTest {
    @TempDir
    lateinit var installerDirectory: Path

    /**
     * The seeded payload keeps the expected bytes and size the same on every run.
     */
    private val payload = Random(4).nextBytes(1_500_000)

    @Test
    fun `download writes the release zip and the check then finds it complete`() = runBlocking {
        ReleaseServer(payload).use { server ->
            LauncherHarness(installerDirectory.toString(), releasePackage(server.url, payload)).use { launcher ->
                launcher.component.intent(ApplicationDistributionIntent.DownloadArtifact)

                // A Complete state with the full payload size shows that the readiness check ran
                // after the download and found the file whole.
                launcher.awaitState {
                    it.readiness == ApplicationArtifactOnDiskReadinessUi.WithReceivedBytes.Complete(payload.size.toLong())
                }
                // The bytes are compared one by one, so any gap or overlap in the written file
                // fails the test.
                assertContentEquals(payload, installerDirectory.resolve(TARGET_ZIP_NAME).readBytes())
                // The use case advances the revision right after the Success that the state shows.
                val softwareReleaseRepository = launcher.koin.get<SoftwareReleaseRepository>()
                // The revision is polled every 10 ms, and withTimeout turns a revision that never
                // arrives into a failure after 5 seconds instead of a hung test.
                withTimeout(5.seconds) {
                    while (softwareReleaseRepository.currentSyncState.syncRevision != TARGET_SYNC_REVISION) delay(10)
                }
                // The stored package record must carry the payload length as its expected artifact
                // size.
                assertEquals(
                    payload.size.toLong(),
                    launcher.koin.get<SoftwareReleasePackageLocalDataSource>().get()?.expectedArtifactSizeBytes,
                )
            }
        }
    }

    @Test
    fun `download errors reach the user as their message`() = runBlocking {
        // With every answer set to 404, the download fails on the status and maps to the HTTP
        // failure message.
        ReleaseServer(payload).use { server ->
            server.fixedStatus = 404
            LauncherHarness(installerDirectory.toString(), releasePackage(server.url, payload)).use { launcher ->
                launcher.component.intent(ApplicationDistributionIntent.DownloadArtifact)
                assertEquals(
                    ApplicationDistributionAction.ShowErrorMessage(Res.string.vc_launcher_application_distribution_download_failed_http),
                    launcher.nextAction(),
                )
            }
            val configurationError =
                ApplicationDistributionAction.ShowErrorMessage(
                    Res.string.vc_launcher_application_distribution_download_failed_configuration,
                )
            // Without a release package the download ends with the configuration message.
            LauncherHarness(installerDirectory.toString(), softwareReleasePackage = null).use { launcher ->
                launcher.component.intent(ApplicationDistributionIntent.DownloadArtifact)
                assertEquals(configurationError, launcher.nextAction())
            }
            // A blank installer folder also counts as a configuration error.
            LauncherHarness(" ", releasePackage(server.url, payload)).use { launcher ->
                launcher.component.intent(ApplicationDistributionIntent.DownloadArtifact)
                assertEquals(configurationError, launcher.nextAction())
            }
            // All three harnesses share this server, yet only one request arrived. The 404 was not
            // retried, and both configuration failures ended before any request.
            assertEquals(1, server.requestedRanges.size)
        }
    }
}
