/*
 * Adapts a Ktor ByteReadChannel to the disk layer's body-reader interface, so transfer code can
 * pull response bytes without Ktor types.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.disk.ArtifactIncomingBodyReader
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable

/**
 * Привязка [ByteReadChannel] к [ArtifactIncomingBodyReader].
 */
internal fun ByteReadChannel.asArtifactIncomingBodyReader(): ArtifactIncomingBodyReader =
    object : ArtifactIncomingBodyReader {
        // Reads into the whole buffer from offset 0 and returns the readAvailable count unchanged.
        override suspend fun readInto(buffer: ByteArray): Int =
            this@asArtifactIncomingBodyReader.readAvailable(
                buffer,
                0,
                buffer.size,
            )
    }
