package com.vc.launcher.feature.application_distribution.impl.domain

import com.vc.launcher.model.VcPosInstallerArtifactNaming

/**
 * Безопасные для Windows имена zip-файла установщика.
 */
internal object ApplicationArtifactNaming {

    private const val MAX_VERSION_SEGMENT_CHARS = 80
    private val ILLEGAL_WINDOWS_FILENAME_CHARS_REGEX = Regex("[<>:\"/\\\\|?*\\x00-\\x1F]")
    private val DOT_RUN_REGEX = Regex("\\.+")

    /**
     * `true`, если кэшированная ревизия известна и отличается от [targetSyncRevision].
     */
    fun shouldDiscardExistingInstallerForNewSyncRevision(
        cachedSyncRevision: Int?,
        targetSyncRevision: Int,
    ): Boolean {
        return cachedSyncRevision != null && cachedSyncRevision != targetSyncRevision
    }

    /**
     * Как [shouldDiscardExistingInstallerForNewSyncRevision], но только если для целевого
     * артефакта ещё нет частично скачанных байтов.
     */
    fun shouldDiscardExistingInstallerForDownload(
        cachedSyncRevision: Int?,
        targetSyncRevision: Int,
        existingPartialBytesForTargetArtifact: Long,
    ): Boolean {
        return shouldDiscardExistingInstallerForNewSyncRevision(cachedSyncRevision, targetSyncRevision) &&
            existingPartialBytesForTargetArtifact == 0L
    }

    fun buildArtifactInstallerZipName(
        applicationDisplayVersion: String,
        cachedSyncRevision: Int?,
        targetSyncRevision: Int,
    ): String {
        // A missing cached revision is written as 0, for example VcPos-1.2-sync-0-to-7.zip.
        val fromRevision = cachedSyncRevision ?: 0
        val safeVersion = sanitizeForWindowsFileNameSegment(applicationDisplayVersion)
        return "VcPos-$safeVersion-sync-$fromRevision-to-$targetSyncRevision.zip"
    }

    /**
     * Кандидаты имени zip. Обычно одно имя из [buildArtifactInstallerZipName]. Если
     * [cachedSyncRevision] равен [targetSyncRevision] и больше нуля, после основного имени
     * добавляется запасное с `from = targetSyncRevision - 1`.
     */
    fun buildArtifactInstallerZipNameCandidates(
        applicationDisplayVersion: String,
        cachedSyncRevision: Int?,
        targetSyncRevision: Int,
    ): List<String> {
        val primary = buildArtifactInstallerZipName(
            applicationDisplayVersion,
            cachedSyncRevision,
            targetSyncRevision,
        )
        // When the cache is already at the target revision, the artifact may have been saved
        // earlier under the previous from-revision. Cached 5 and target 5 gives
        // VcPos-1.2-sync-5-to-5.zip, then VcPos-1.2-sync-4-to-5.zip.
        if (cachedSyncRevision != null && cachedSyncRevision == targetSyncRevision && targetSyncRevision > 0) {
            val priorCachedRevision = targetSyncRevision - 1
            val fallback = buildArtifactInstallerZipName(
                applicationDisplayVersion,
                priorCachedRevision,
                targetSyncRevision,
            )
            if (fallback != primary) {
                return listOf(primary, fallback)
            }
        }
        return listOf(primary)
    }

    /**
     * Имя удовлетворяет маске zip установщика, начинается с `VcPos-{version}-sync-` и
     * оканчивается на **`-to-`[targetSyncRevision].zip** (без учёта регистра).
     */
    fun matchesTargetReleaseArtifactZipFileName(
        fileName: String,
        applicationDisplayVersion: String,
        targetSyncRevision: Int,
    ): Boolean {
        if (!VcPosInstallerArtifactNaming.matchesInstallerArtifactZipFileName(fileName)) {
            return false
        }
        // This uses the same sanitizing as buildArtifactInstallerZipName, so names built there
        // match this prefix.
        val safeVersion = sanitizeForWindowsFileNameSegment(applicationDisplayVersion)
        val expectedPrefix = "VcPos-$safeVersion-sync-"
        val expectedSuffix = "-to-$targetSyncRevision.zip"
        return fileName.startsWith(expectedPrefix, ignoreCase = true) &&
            fileName.endsWith(expectedSuffix, ignoreCase = true)
    }

    /**
     * Имена, подходящие под [targetSyncRevision], сначала те, где **`sync-i-to-…`** с **большим `i`**
     * (нераспознанные — в конце), при равенстве — по имени.
     */
    fun filterTargetReleaseArtifactCandidates(
        fileNames: Iterable<String>,
        applicationDisplayVersion: String,
        targetSyncRevision: Int,
    ): List<String> {
        return fileNames
            .filter { matchesTargetReleaseArtifactZipFileName(it, applicationDisplayVersion, targetSyncRevision) }
            .sortedWith(
                compareByDescending<String> { parseCachedSyncRevisionFromArtifactZipFileName(it) ?: Int.MIN_VALUE }
                    .thenBy { it },
            )
    }

    /**
     * Извлекает `cachedSyncRevision` из [buildArtifactInstallerZipName]; `null`, если имя не парсится.
     */
    fun parseCachedSyncRevisionFromArtifactZipFileName(fileName: String): Int? {
        if (!VcPosInstallerArtifactNaming.matchesInstallerArtifactZipFileName(fileName)) {
            return null
        }
        val syncMarker = "-sync-"
        val syncIndex = fileName.indexOf(syncMarker, ignoreCase = true)
        if (syncIndex < 0) {
            return null
        }
        val fromRevisionStart = syncIndex + syncMarker.length
        val toMarker = "-to-"
        // The search starts after "-sync-", so any "-to-" that appears before the marker is
        // ignored.
        val toIndex = fileName.indexOf(toMarker, fromRevisionStart, ignoreCase = true)
        if (toIndex < 0) {
            return null
        }
        // A non-numeric segment between the markers yields null instead of throwing.
        return fileName.substring(fromRevisionStart, toIndex).toIntOrNull()
    }

    /**
     * Заменяет недопустимые символы на `-`, схлопывает точки, обрезает края и длину;
     * пустой результат становится `unknown`.
     */
    private fun sanitizeForWindowsFileNameSegment(segment: String, maxChars: Int = MAX_VERSION_SEGMENT_CHARS): String {
        val trimmed = segment.trim()
        val withoutIllegalCharacters = trimmed.replace(ILLEGAL_WINDOWS_FILENAME_CHARS_REGEX, "-")
        // Runs of dots collapse to one, so "1..2" becomes "1.2".
        val withCollapsedDots = withoutIllegalCharacters.replace(DOT_RUN_REGEX, ".")
        // Windows rejects names ending in a dot or space, so leading and trailing dots, dashes and
        // spaces are stripped.
        val cleaned = withCollapsedDots.trim('.', '-', ' ')
        // The limit is forced to at least 1 because take throws on a negative count.
        val limited = cleaned.take(maxChars.coerceAtLeast(1))
        // Empty input, or input made only of stripped characters, becomes "unknown".
        return limited.ifEmpty { "unknown" }
    }
}
