/*
 * Pins the naming rules for installer zips. These rules cover building a name from the version and
 * the two sync revisions, the list of names to try, and filtering and ordering a folder listing.
 * They also cover reading the start revision back from a name and deciding whether an existing
 * installer is thrown away before a download.
 */
package com.vc.launcher.feature.application_distribution.impl.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ApplicationArtifactNamingTest {
    @Test
    fun `names carry a Windows-safe version and both revisions`() {
        assertEquals("VcPos-1.2.0-sync-6-to-7.zip", ApplicationArtifactNaming.buildArtifactInstallerZipName("1.2.0", 6, 7))
        // The version is trimmed, the doubled dot is collapsed, and a null start revision is
        // written as 0.
        assertEquals("VcPos-1.2-sync-0-to-7.zip", ApplicationArtifactNaming.buildArtifactInstallerZipName(" 1..2 ", null, 7))
        // The colon becomes a dash, and the trailing dot is dropped.
        assertEquals("VcPos-a-b-sync-1-to-2.zip", ApplicationArtifactNaming.buildArtifactInstallerZipName("a:b.", 1, 2))
        // A version with nothing left after cleaning is written as unknown.
        assertEquals("VcPos-unknown-sync-1-to-2.zip", ApplicationArtifactNaming.buildArtifactInstallerZipName("..", 1, 2))
    }

    @Test
    fun `a cache already at the target revision adds the previous start revision as a fallback`() {
        // When the start revision equals the target, target minus one is added as a second name.
        assertEquals(
            listOf("VcPos-1-sync-5-to-5.zip", "VcPos-1-sync-4-to-5.zip"),
            ApplicationArtifactNaming.buildArtifactInstallerZipNameCandidates("1", 5, 5),
        )
        assertEquals(listOf("VcPos-1-sync-4-to-5.zip"), ApplicationArtifactNaming.buildArtifactInstallerZipNameCandidates("1", 4, 5))
        // At revision 0 no fallback is added, so no name with a negative revision is built.
        assertEquals(listOf("VcPos-1-sync-0-to-0.zip"), ApplicationArtifactNaming.buildArtifactInstallerZipNameCandidates("1", 0, 0))
    }

    @Test
    fun `the scan keeps zips of the target release, highest start revision first`() {
        // Only names of version 1 ending at revision 5 are kept, and the prefix and extension
        // match regardless of case. Other versions, targets and prefixes are dropped.
        val names =
            listOf(
                "VcPos-1-sync-2-to-5.zip",
                "VcPos-1-sync-x-to-5.zip",
                "vcpos-1-sync-4-to-5.ZIP",
                "VcPos-1-sync-3-to-6.zip",
                "VcPos-2-sync-4-to-5.zip",
                "Other-1-sync-4-to-5.zip",
            )
        // The numeric start revisions come first, highest first (4, then 2), and the name without
        // a number comes last.
        assertEquals(
            listOf("vcpos-1-sync-4-to-5.ZIP", "VcPos-1-sync-2-to-5.zip", "VcPos-1-sync-x-to-5.zip"),
            ApplicationArtifactNaming.filterTargetReleaseArtifactCandidates(names, "1", 5),
        )
        // Parsing returns the start revision, and returns null for a non-numeric revision, a name
        // without the sync part, or another prefix.
        assertEquals(4, ApplicationArtifactNaming.parseCachedSyncRevisionFromArtifactZipFileName("VcPos-1-sync-4-to-5.zip"))
        assertNull(ApplicationArtifactNaming.parseCachedSyncRevisionFromArtifactZipFileName("VcPos-1-sync-x-to-5.zip"))
        assertNull(ApplicationArtifactNaming.parseCachedSyncRevisionFromArtifactZipFileName("VcPos-1-to-5.zip"))
        assertNull(ApplicationArtifactNaming.parseCachedSyncRevisionFromArtifactZipFileName("Other-1-sync-4-to-5.zip"))
    }

    @Test
    fun `an installer of another revision is discarded only when nothing of the target was received`() {
        // Discard only when the first revision is known and differs from the second, and the third
        // argument, the received byte count, is 0. More bytes, an equal revision or a null
        // revision keep the file.
        assertTrue(ApplicationArtifactNaming.shouldDiscardExistingInstallerForDownload(6, 7, 0))
        assertFalse(ApplicationArtifactNaming.shouldDiscardExistingInstallerForDownload(6, 7, 10))
        assertFalse(ApplicationArtifactNaming.shouldDiscardExistingInstallerForDownload(7, 7, 0))
        assertFalse(ApplicationArtifactNaming.shouldDiscardExistingInstallerForDownload(null, 7, 0))
    }
}
