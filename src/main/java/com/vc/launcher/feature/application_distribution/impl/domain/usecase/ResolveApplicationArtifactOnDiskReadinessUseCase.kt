/*
 * Decides whether the current release package's installer ZIP already sits in the configured
 * installer directory, and whether it is fully received and digest-verified. invoke first walks
 * the fixed candidate names in their given order and stops at the first Complete. Only if none is
 * Complete does it list the directory, keep the target-release names not already tried, and rank
 * them. Every name, in both passes, goes through resolveReadinessForArtifactZipFileName, which
 * checks length, then expected size, then SHA-256 digest. All repository work runs on
 * ioDispatcher.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.usecase

import com.vc.launcher.feature.application_distribution.impl.domain.ApplicationArtifactNaming
import com.vc.launcher.feature.application_distribution.impl.domain.model.ApplicationArtifactOnDiskReadiness
import com.vc.launcher.feature.application_distribution.impl.domain.policy.ArtifactDigestIntegrityPolicy
import com.vc.launcher.feature.application_distribution.impl.domain.repository.ApplicationArtifactRepository
import com.vc.launcher.logging.LauncherLogger
import com.vc.launcher.logic.model.SoftwareReleasePackage
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import com.vc.launcher.logic.repository.UserSettingsRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Inspects on-disk artifact bytes. Prefers [ApplicationArtifactNaming] candidates
 * built from installed/target sync revisions, then scans the installer directory for further
 * target release ZIPs.
 */
class ResolveApplicationArtifactOnDiskReadinessUseCase(
    private val applicationArtifactRepository: ApplicationArtifactRepository,
    private val userSettingsRepository: UserSettingsRepository,
    private val softwareReleaseRepository: SoftwareReleaseRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Result precedence is: Complete from the fixed names, then Complete from the scan, then the
     * fixed names' first Incomplete, then the scan's first Incomplete, then Absent.
     */
    suspend operator fun invoke(): ApplicationArtifactOnDiskReadiness = withContext(ioDispatcher) {
        // Without a package there is no version, size or digest to compare against, so nothing on
        // disk can be judged.
        val softwareReleasePackage =
            applicationArtifactRepository.getSoftwareReleasePackage()
                ?: return@withContext ApplicationArtifactOnDiskReadiness.Absent

        val installerPackagesDirectoryPath =
            userSettingsRepository.getCurrentSettings().installerPackagesDirectoryPath
                ?: return@withContext ApplicationArtifactOnDiskReadiness.Absent

        // A directory path that is present but blank, such as "  ", is treated the same as a
        // missing one.
        if (installerPackagesDirectoryPath.isBlank()) {
            return@withContext ApplicationArtifactOnDiskReadiness.Absent
        }

        val targetSyncRevision = softwareReleasePackage.syncRevision
        // The names come from both the installed revision and the target revision. Their order
        // matters, because the first Complete ends the fixed pass.
        val fixedCandidateArtifactZipFileNames =
            ApplicationArtifactNaming.buildArtifactInstallerZipNameCandidates(
                applicationDisplayVersion = softwareReleasePackage.version,
                cachedSyncRevision = softwareReleaseRepository.getCurrentSyncState().installedRevision,
                targetSyncRevision = targetSyncRevision,
            )

        val primaryReadiness =
            resolveBestReadinessAcrossCandidateNames(
                softwareReleasePackage = softwareReleasePackage,
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                artifactZipFileNames = fixedCandidateArtifactZipFileNames,
            )

        // A Complete here skips the directory listing entirely, so the scan cost is paid only when
        // the fixed names fail.
        if (primaryReadiness is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Complete) {
            return@withContext primaryReadiness
        }

        val artifactZipFileNamesInDirectory =
            applicationArtifactRepository.listInstallerArtifactZipFileNames(installerPackagesDirectoryPath)

        // The fixed pass has already checked every fixed name at this point. Dropping those names
        // keeps the scan from hashing the same file a second time.
        val extraScannedCandidateZipFileNames =
            ApplicationArtifactNaming.filterTargetReleaseArtifactCandidates(
                fileNames = artifactZipFileNamesInDirectory,
                applicationDisplayVersion = softwareReleasePackage.version,
                targetSyncRevision = targetSyncRevision,
            ).filterNot { artifactZipFileName -> artifactZipFileName in fixedCandidateArtifactZipFileNames }

        // With no new names to try, the fixed pass's Incomplete or Absent result stands as is.
        if (extraScannedCandidateZipFileNames.isEmpty()) {
            return@withContext primaryReadiness
        }

        val secondaryReadiness =
            resolveBestReadinessFromDirectoryScan(
                softwareReleasePackage = softwareReleasePackage,
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                artifactZipFileNames = extraScannedCandidateZipFileNames,
            )

        // Example: fixed name A holds 50 of 100 bytes and scanned name B is also Incomplete. A is
        // returned. If A were Absent, B would be returned instead.
        when (secondaryReadiness) {
            is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Complete -> {
                // Only a Complete found by the scan is logged. A win in the fixed pass returns
                // silently.
                LauncherLogger.i(LOG_TAG) {
                    "On-disk artifact ready from directory scan: ${secondaryReadiness.absolutePath}"
                }
                secondaryReadiness
            }
            is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete ->
                primaryReadiness as? ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete
                    ?: secondaryReadiness
            ApplicationArtifactOnDiskReadiness.Absent -> primaryReadiness
        }
    }

    /**
     * Recursive walk over the names by candidateIndex, carrying only the first Incomplete seen.
     * Example: [A Absent, B Incomplete, C Incomplete] yields B. [A Incomplete, B Complete] yields
     * B. An empty list yields Absent.
     */
    private suspend fun resolveBestReadinessAcrossCandidateNames(
        softwareReleasePackage: SoftwareReleasePackage,
        installerPackagesDirectoryPath: String,
        artifactZipFileNames: List<String>,
        candidateIndex: Int = 0,
        firstIncompleteReadiness: ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete? = null,
    ): ApplicationArtifactOnDiskReadiness {
        if (candidateIndex >= artifactZipFileNames.size) {
            return firstIncompleteReadiness ?: ApplicationArtifactOnDiskReadiness.Absent
        }

        val candidateReadiness =
            resolveReadinessForArtifactZipFileName(
                softwareReleasePackage = softwareReleasePackage,
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                artifactZipFileName = artifactZipFileNames[candidateIndex],
            )

        return when (candidateReadiness) {
            is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Complete -> candidateReadiness
            is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete ->
                resolveBestReadinessAcrossCandidateNames(
                    softwareReleasePackage = softwareReleasePackage,
                    installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                    artifactZipFileNames = artifactZipFileNames,
                    candidateIndex = candidateIndex + 1,
                    firstIncompleteReadiness = firstIncompleteReadiness ?: candidateReadiness,
                )
            ApplicationArtifactOnDiskReadiness.Absent ->
                resolveBestReadinessAcrossCandidateNames(
                    softwareReleasePackage = softwareReleasePackage,
                    installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                    artifactZipFileNames = artifactZipFileNames,
                    candidateIndex = candidateIndex + 1,
                    firstIncompleteReadiness = firstIncompleteReadiness,
                )
        }
    }

    /**
     * Unlike the fixed pass, this checks every name instead of stopping at the first Complete, so
     * it can pick the highest-ranked one. Each name whose size check passes is therefore hashed.
     */
    private suspend fun resolveBestReadinessFromDirectoryScan(
        softwareReleasePackage: SoftwareReleasePackage,
        installerPackagesDirectoryPath: String,
        artifactZipFileNames: List<String>,
    ): ApplicationArtifactOnDiskReadiness {
        var bestComplete: ScoredCompleteReadiness? = null
        var firstIncomplete: ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete? = null

        for (artifactZipFileName in artifactZipFileNames) {
            when (
                val candidateReadiness =
                    resolveReadinessForArtifactZipFileName(
                        softwareReleasePackage = softwareReleasePackage,
                        installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                        artifactZipFileName = artifactZipFileName,
                    )
            ) {
                is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Complete -> {
                    // A name whose revision cannot be parsed scores Int.MIN_VALUE, so it ranks
                    // below every name with a parsed revision.
                    val syncRevision =
                        ApplicationArtifactNaming.parseCachedSyncRevisionFromArtifactZipFileName(artifactZipFileName)
                            ?: Int.MIN_VALUE
                    val scored =
                        ScoredCompleteReadiness(
                            readiness = candidateReadiness,
                            artifactZipFileName = artifactZipFileName,
                            fromSyncRevision = syncRevision,
                        )
                    // The strict comparison means a later candidate wins only if it ranks higher.
                    // On a full three-key tie, the earlier one is kept.
                    if (bestComplete == null || scored > bestComplete) {
                        bestComplete = scored
                    }
                }
                is ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete ->
                    if (firstIncomplete == null) {
                        // Among scanned Incomplete results, only the first in listing order is
                        // remembered. Byte counts are not compared.
                        firstIncomplete = candidateReadiness
                    }
                ApplicationArtifactOnDiskReadiness.Absent -> Unit
            }
        }

        // Any Complete beats any Incomplete, whatever their byte counts.
        return bestComplete?.readiness ?: firstIncomplete ?: ApplicationArtifactOnDiskReadiness.Absent
    }

    /**
     * Pairs a verified Complete with the keys used to rank scan results.
     */
    private data class ScoredCompleteReadiness(
        val readiness: ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Complete,
        val artifactZipFileName: String,
        val fromSyncRevision: Int,
    ) {
        /**
         * Candidates are ordered by revision, then by received bytes, then by file name in string
         * order. Example: revision 7 beats revision 5 whatever the sizes. At equal revision 7,
         * 1000 bytes beats 900.
         */
        operator fun compareTo(other: ScoredCompleteReadiness): Int =
            compareValuesBy(
                this,
                other,
                { scored -> scored.fromSyncRevision },
                { scored -> scored.readiness.receivedBytes },
                { scored -> scored.artifactZipFileName },
            )
    }

    /**
     * The checks are ordered from cheapest to most costly. The digest is computed only when the
     * length is nonzero and not below the expected size.
     */
    private suspend fun resolveReadinessForArtifactZipFileName(
        softwareReleasePackage: SoftwareReleasePackage,
        installerPackagesDirectoryPath: String,
        artifactZipFileName: String,
    ): ApplicationArtifactOnDiskReadiness {
        val receivedBytes =
            applicationArtifactRepository.getExistingArtifactLengthBytes(
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                artifactZipFileName = artifactZipFileName,
            )
        // A zero length yields Absent, not Incomplete, so an empty file never counts as partial
        // progress.
        if (receivedBytes == 0L) {
            return ApplicationArtifactOnDiskReadiness.Absent
        }

        val expectedArtifactSizeBytes = softwareReleasePackage.expectedArtifactSizeBytes
        // A null expected size skips this check and goes straight to the digest. Example: expected
        // 1000 and received 400 gives Incomplete(400, 1000). A length larger than expected still
        // goes on to the digest check.
        if (expectedArtifactSizeBytes != null && receivedBytes < expectedArtifactSizeBytes) {
            return ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete(
                receivedBytes = receivedBytes,
                expectedBytes = expectedArtifactSizeBytes,
            )
        }

        val computedDigestHex =
            applicationArtifactRepository.computeArtifactSha256Hex(
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                artifactZipFileName = artifactZipFileName,
            )
        // A digest mismatch is treated as not yet complete.
        if (!ArtifactDigestIntegrityPolicy.matchesHex(softwareReleasePackage.digest, computedDigestHex)) {
            // Here expectedBytes can be null, when the package declares no size. It can also equal
            // or fall below receivedBytes, because the size check has already passed.
            return ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Incomplete(
                receivedBytes = receivedBytes,
                expectedBytes = expectedArtifactSizeBytes,
            )
        }

        // The absolute path is resolved only after the digest matches, so only Complete results
        // carry a path.
        val absolutePath =
            applicationArtifactRepository.resolveArtifactAbsolutePath(
                installerPackagesDirectoryPath = installerPackagesDirectoryPath,
                artifactZipFileName = artifactZipFileName,
            )
        return ApplicationArtifactOnDiskReadiness.WithReceivedBytes.Complete(
            receivedBytes = receivedBytes,
            absolutePath = absolutePath,
        )
    }

    private companion object {
        /**
         * Used only for the scan-success log in invoke.
         */
        private const val LOG_TAG = "ArtifactReadiness"
    }
}
