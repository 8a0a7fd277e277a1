/*
 * Maps stored release package records into the domain type that the launcher's logic works with.
 */
package com.vc.launcher.feature.application_distribution.impl.data.utils

import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.logic.model.SoftwareReleasePackage

/**
 * Passes six fields straight through by name, with no checks, conversion or defaults.
 */
internal fun SoftwareReleasePackageLocalModel.toDomain(): SoftwareReleasePackage =
    SoftwareReleasePackage(
        expectedArtifactSizeBytes = expectedArtifactSizeBytes,
        version = version,
        versionCode = versionCode,
        downloadUrl = downloadUrl,
        digest = digest,
        syncRevision = syncRevision
    )
