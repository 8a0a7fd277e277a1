/*
 * Checks the response helpers that derive the resource total from the headers, and the tracker
 * that decides which progress values get logged.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.feature.application_distribution.impl.data.download.utils.entityTotalBytesFromContentRangeOrLength
import com.vc.launcher.feature.application_distribution.impl.data.download.utils.resourceTotalLengthOrNull
import com.vc.launcher.network.remote.software_release_package.datasource.SoftwareReleasePackageRemoteDataSource
import com.vc.launcher.testing.ReleaseServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class ArtifactDownloadRulesTest {
    @Test
    fun `the resource total comes from Content-Range, or from Content-Length of a full request only`() = runBlocking {
        // The server holds 5,000 bytes, so every derived total must be 5,000.
        val size = 5_000L
        HttpClient(CIO).use { client ->
            ReleaseServer(ByteArray(size.toInt())).use { server ->
                val remote = SoftwareReleasePackageRemoteDataSource(client)
                // A request from offset 1,000 gets a partial answer, and its Content-Range gives
                // the full 5,000.
                remote.downloadApplicationArtifact(server.url, resumeFromByteCount = 1_000).execute { partial ->
                    assertEquals(size, partial.resourceTotalLengthOrNull(1_000))
                    assertEquals(size, partial.entityTotalBytesFromContentRangeOrLength())
                }
                remote.downloadApplicationArtifact(server.url, resumeFromByteCount = null).execute { full ->
                    assertEquals(size, full.resourceTotalLengthOrNull(0))
                    // A full answer's Content-Length counts as the total only when the caller's
                    // offset is 0; with offset 1,000 there is no total.
                    assertNull(full.resourceTotalLengthOrNull(1_000))
                    assertEquals(size, full.entityTotalBytesFromContentRangeOrLength())
                }
                // A range starting at the end cannot be served, yet the total is still read from
                // the answer.
                remote.downloadApplicationArtifact(server.url, resumeFromByteCount = size).execute { unsatisfiable ->
                    assertEquals(size, unsatisfiable.entityTotalBytesFromContentRangeOrLength())
                }
            }
        }
    }

    @Test
    fun `progress is logged at the first byte, then every tenth of the total or every step`() {
        val logged = mutableListOf<Long>()
        // The logger keeps only the downloaded count, so the list below is exactly the values that
        // were logged.
        val tracker = ArtifactDownloadProgressMilestoneTracker("host", "a.zip") { downloaded, _, _, _ -> logged += downloaded }
        val step = ArtifactDownloadProgressMilestoneTracker.MILESTONE_BYTES_STEP

        // Trace with a total of 100: 0 is not logged and 5 is, as the first byte. 14 is below 5
        // plus a tenth (10), and 15 reaches it, so the next milestone is counted from the last
        // logged value. With no total, 15 plus MILESTONE_BYTES_STEP is logged, and one byte less
        // is not.
        tracker.onProgress(0, 100)
        tracker.onProgress(5, 100)
        tracker.onProgress(14, 100)
        tracker.onProgress(15, 100)
        tracker.onProgress(15 + step - 1, null)
        tracker.onProgress(15 + step, null)

        assertEquals(listOf(5, 15, 15 + step), logged)
    }
}
