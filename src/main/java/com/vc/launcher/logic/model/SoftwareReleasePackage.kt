package com.vc.launcher.logic.model

/**
 * Release of VC POS to install: where its zip is downloaded from and the SHA-256 hex it must have.
 * expectedArtifactSizeBytes is null until the size is known.
 */
data class SoftwareReleasePackage(
    val expectedArtifactSizeBytes: Long?,
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val digest: String,
    val syncRevision: Int,
)
