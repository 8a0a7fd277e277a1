package com.vc.launcher.feature.application_distribution.impl.data.download.session

import com.vc.launcher.disk.ApplicationArtifactDiskDataSource
import com.vc.launcher.feature.application_distribution.impl.data.download.model.ApplicationArtifactDownloadSession

/**
 * Согласует [ApplicationArtifactDownloadSession.resumeOffset] с фактической длиной файла артефакта на диске.
 */
internal fun ApplicationArtifactDownloadSession.refreshResumeOffsetFromDisk(
    disk: ApplicationArtifactDiskDataSource,
): ApplicationArtifactDownloadSession =
    copy(
        resumeOffset = disk.existingArtifactLengthBytes(
            installerPackagesDirectoryPath = installerPackagesDirectoryPath,
            artifactZipFileName = artifactZipFileName,
        ),
    )

/**
 * После несовпадения digest: offset сверяется с диском, [ApplicationArtifactDownloadSession.entityTag] сбрасывается.
 */
internal fun refreshAfterDigestMismatch(
    session: ApplicationArtifactDownloadSession,
    artifactDiskDataSource: ApplicationArtifactDiskDataSource,
): ApplicationArtifactDownloadSession =
    session.refreshResumeOffsetFromDisk(artifactDiskDataSource).copy(
        entityTag = null,
    )
