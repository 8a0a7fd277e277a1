/*
 * Resumable download state: resume offset, total size if known, target directory and zip name, and
 * an optional entity tag.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.model

internal data class ApplicationArtifactDownloadSession(
    val resumeOffset: Long,
    val resourceTotalBytes: Long?,
    val installerPackagesDirectoryPath: String,
    val artifactZipFileName: String,
    val entityTag: String? = null,
)
