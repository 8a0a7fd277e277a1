package com.vc.launcher.logic.model

/**
 * Sync revisions of the release: the one installed and the one whose artifact was last downloaded;
 * null when unknown.
 */
data class SoftwareReleaseSyncState(
    val installedRevision: Int?,
    val syncRevision: Int?,
)
