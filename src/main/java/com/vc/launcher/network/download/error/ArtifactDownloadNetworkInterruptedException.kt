package com.vc.launcher.network.download.error

import java.io.IOException

/**
 * The connection broke while the artifact body was being received; [cause] is the original
 * failure.
 */
class ArtifactDownloadNetworkInterruptedException(
    cause: Throwable,
) : IOException("Artifact download interrupted: ${cause.message}", cause)
