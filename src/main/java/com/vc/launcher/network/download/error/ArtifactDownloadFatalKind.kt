package com.vc.launcher.network.download.error

import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.file.FileSystemException

/**
 * Kind of failure that ended an artifact download.
 */
enum class ArtifactDownloadFatalKind {
    TimedOut,
    Network,
    Unknown,
}

/**
 * Looks through the whole cause chain: a timeout anywhere in it wins, then any I/O failure that is
 * not a file-system one counts as Network; the rest is Unknown.
 */
fun classifyArtifactDownloadFatalKind(throwable: Throwable): ArtifactDownloadFatalKind {
    val causes = generateSequence(throwable) { it.cause }.toList()
    return when {
        // Timeouts are checked first because SocketTimeoutException is also an IOException, so the
        // Network rule below would otherwise claim it.
        causes.any { it is SocketTimeoutException || it is ConnectTimeoutException || it is HttpRequestTimeoutException } ->
            ArtifactDownloadFatalKind.TimedOut
        // A FileSystemException is a local disk failure, so on its own it falls to Unknown; any
        // other IOException in the chain still makes it Network.
        causes.any { it is IOException && it !is FileSystemException } -> ArtifactDownloadFatalKind.Network
        else -> ArtifactDownloadFatalKind.Unknown
    }
}
