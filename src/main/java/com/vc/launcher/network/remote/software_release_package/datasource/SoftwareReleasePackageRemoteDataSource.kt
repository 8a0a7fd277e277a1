package com.vc.launcher.network.remote.software_release_package.datasource

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders

/**
 * Release package server: prepares the GET of the artifact zip; the caller executes it and reads
 * the body as a stream.
 */
class SoftwareReleasePackageRemoteDataSource(
    private val httpClient: HttpClient,
) {
    /**
     * With [resumeFromByteCount], asks only for the bytes from that offset on (`Range: bytes=N-`);
     * null asks for the whole file.
     */
    suspend fun downloadApplicationArtifact(
        downloadUrl: String,
        resumeFromByteCount: Long?,
    ): HttpStatement =
        httpClient.prepareGet(downloadUrl) {
            // Zero is sent as `bytes=0-` rather than left out; only null means no Range header.
            if (resumeFromByteCount != null) {
                // Open-ended range: the server answers 206 with Content-Range, 200 with the whole
                // body if it ignores Range, or 416 when the offset is at or past the end.
                header(HttpHeaders.Range, "bytes=$resumeFromByteCount-")
            }
        }
}
