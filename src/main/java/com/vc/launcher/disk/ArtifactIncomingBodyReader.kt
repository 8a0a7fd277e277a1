package com.vc.launcher.disk

/**
 * Source of the artifact bytes being received, independent of the HTTP client.
 */
interface ArtifactIncomingBodyReader {
    /**
     * Reads up to the buffer's size into it from index 0 and returns the count read; a negative
     * count marks the end of the body.
     */
    suspend fun readInto(buffer: ByteArray): Int
}
