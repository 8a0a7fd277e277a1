package com.vc.launcher.entity

/**
 * Stored form of the release package, field for field as
 * [com.vc.launcher.logic.model.SoftwareReleasePackage].
 */
data class SoftwareReleasePackageLocalModel(
    val expectedArtifactSizeBytes: Long?,
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val digest: String,
    val syncRevision: Int,
)
