/*
 * Runs ApplicationArtifactDownloadSessionCoordinator against a local ReleaseServer and the real
 * disk data source, collecting the whole result flow into a list. The tests cover resuming with a
 * Range header, restarting when the server ignores it, a range past the end with the file already
 * whole, a digest that never matches, repeated timeouts and a server that cannot be reached. A 300
 * ms request timeout and a 10 ms resume poll delay keep the retry loops short.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.disk.JvmApplicationArtifactDiskDataSource
import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult
import com.vc.launcher.network.remote.software_release_package.datasource.SoftwareReleasePackageRemoteDataSource
import com.vc.launcher.testing.ReleaseServer
import com.vc.launcher.testing.TARGET_ZIP_NAME
import com.vc.launcher.testing.sha256Hex
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class ApplicationArtifactDownloadSessionCoordinatorTest {
    @TempDir
    lateinit var installerDirectory: Path

    /**
     * The payload is seeded, so the digest computed from it is the same on every run.
     */
    private val payload = Random(7).nextBytes(300_000)
    private val zip: Path get() = installerDirectory.resolve(TARGET_ZIP_NAME)
    /**
     * The 300 ms request timeout is what turns the server's 5,000 ms stall in the timeout test
     * into a timeout on each request.
     */
    private val client = HttpClient(CIO) { install(HttpTimeout) { requestTimeoutMillis = 300 } }

    @AfterTest
    fun closeClient() = client.close()

    /**
     * The defaults give the correct digest, a budget of two timeout rounds and a three-minute
     * zero-progress window. Each test overrides only the one it exercises.
     */
    private fun download(
        url: String,
        expectedDigestHex: String = sha256Hex(payload),
        maxConsecutiveTimeoutRounds: Int = 2,
        zeroProgressRecoveryWindow: Duration = 3.minutes,
    ): List<DownloadApplicationArtifactResult> = runBlocking {
        ApplicationArtifactDownloadSessionCoordinator(
            SoftwareReleasePackageRemoteDataSource(client),
            JvmApplicationArtifactDiskDataSource(),
            maxConsecutiveTimeoutRounds = maxConsecutiveTimeoutRounds,
            zeroProgressRecoveryWindow = zeroProgressRecoveryWindow,
            resumePollDelay = 10.milliseconds,
        ).downloadApplicationArtifact(url, installerDirectory.toString(), false, TARGET_ZIP_NAME, expectedDigestHex).toList()
    }

    /**
     * Success carries the absolute path of the target zip.
     */
    private val success get() = DownloadApplicationArtifactResult.Success(zip.toAbsolutePath().toString())

    @Test
    fun `a partial file is resumed with a range request`() {
        // The first 100,000 bytes of the right payload are already on disk, so the single request
        // must start at that offset.
        zip.writeBytes(payload.copyOf(100_000))
        ReleaseServer(payload).use { server ->
            val results = download(server.url)

            assertEquals(listOf<String?>("bytes=100000-"), server.requestedRanges)
            // The one progress update reports 300,000 of 300,000, so the count includes the bytes
            // that were already on disk.
            assertEquals(
                listOf(DownloadApplicationArtifactResult.DownloadProgressUpdate.Progress(300_000, 300_000), success),
                results,
            )
            assertContentEquals(payload, zip.readBytes())
        }
    }

    @Test
    fun `a 200 answer while resuming restarts the file from zero`() {
        // The 100,000 bytes on disk are all zero. With the Range ignored, the server answers 200
        // with the full body.
        zip.writeBytes(ByteArray(100_000))
        ReleaseServer(payload).use { server ->
            server.ignoreRange = true

            assertEquals(success, download(server.url).last())
            // After the 200, a second request goes out without a Range, and the file is rewritten
            // from zero to the exact payload.
            assertEquals(listOf("bytes=100000-", null), server.requestedRanges)
            assertContentEquals(payload, zip.readBytes())
        }
    }

    @Test
    fun `a 416 answer with the whole file on disk ends in success after the digest check`() {
        // The whole payload is on disk, so the range starts at 300,000, past the end. No progress
        // is emitted, and success depends only on the digest of the existing file.
        zip.writeBytes(payload)
        ReleaseServer(payload).use { server ->
            assertEquals(listOf(success), download(server.url))
            assertEquals(listOf<String?>("bytes=300000-"), server.requestedRanges)
        }
    }

    @Test
    fun `a digest that never matches is retried up to the budget and the file is deleted`() {
        // The expected digest is taken from other bytes, so no complete download can match.
        ReleaseServer(payload).use { server ->
            val results = download(server.url, expectedDigestHex = sha256Hex(byteArrayOf(1)))

            assertEquals(DownloadApplicationArtifactResult.Error.DigestIntegrityFailed, results.last())
            // The request count is the first attempt plus one per allowed mismatch cycle. After
            // the last mismatch the file is removed.
            assertEquals(ApplicationArtifactDownloadSessionCoordinator.ARTIFACT_DOWNLOAD_MAX_MISMATCH_CYCLES + 1, server.requestedRanges.size)
            assertFalse(zip.exists())
        }
    }

    @Test
    fun `consecutive timeouts past the budget end in TimedOut`() {
        ReleaseServer(payload).use { server ->
            server.stallMillis = 5_000
            val results = download(server.url, maxConsecutiveTimeoutRounds = 1)

            assertEquals(
                listOf(
                    DownloadApplicationArtifactResult.DownloadProgressUpdate.WaitingForNetwork(0, null),
                    DownloadApplicationArtifactResult.Error.TimedOut,
                ),
                results,
            )
            assertEquals(2, server.requestedRanges.size)
        }
    }

    @Test
    fun `an unreachable server waits for the network until the zero-progress window runs out`() {
        // Binding port 0 and closing the socket yields a local port with nothing listening, so
        // each connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        // The 30 ms window with 10 ms polling lets the coordinator wait twice before giving up
        // with Network, as asserted below.
        val results = download("http://127.0.0.1:$closedPort/VcPos.zip", zeroProgressRecoveryWindow = 30.milliseconds)

        val waiting = DownloadApplicationArtifactResult.DownloadProgressUpdate.WaitingForNetwork(0, null)
        assertEquals(listOf(waiting, waiting, DownloadApplicationArtifactResult.Error.Network), results)
    }
}
