package com.vc.launcher.network.download.connectivity

import com.vc.launcher.network.download.error.ArtifactDownloadNetworkInterruptedException
import java.net.SocketException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException

/**
 * `true` when the failure means the server cannot be reached right now (refused or reset
 * connection, unknown host, no route), so the download may wait for the network and try again.
 */
fun Throwable.isRecoverableArtifactConnectivityIssue(): Boolean =
    generateSequence(this) { it.cause }.any { cause ->
        cause is SocketException ||
            cause is UnknownHostException ||
            cause is UnresolvedAddressException ||
            cause is ArtifactDownloadNetworkInterruptedException
    }
