package com.vc.launcher.disk

/**
 * Reading the incoming artifact body failed while it was being written to disk; [cause] is the
 * failure of the body, so callers can tell it from a disk error.
 */
class ArtifactFileTransferFailure(
    cause: Throwable,
) : Exception("Artifact body transfer failed: ${cause.message}", cause)
