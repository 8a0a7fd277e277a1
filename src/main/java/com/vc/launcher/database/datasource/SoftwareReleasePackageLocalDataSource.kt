package com.vc.launcher.database.datasource

import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Local store of the one release package, kept in memory and seeded at start; null when none is
 * stored.
 */
class SoftwareReleasePackageLocalDataSource(
    initialPackage: SoftwareReleasePackageLocalModel?,
) {
    /**
     * The package is held only in memory, so whatever is upserted is lost when the process exits.
     */
    private val storedPackage = MutableStateFlow(initialPackage)

    /**
     * Returns null when nothing was seeded and nothing has been upserted.
     */
    suspend fun get(): SoftwareReleasePackageLocalModel? = storedPackage.value

    /** Replaces the stored package, or stores the first one. */
    suspend fun upsert(model: SoftwareReleasePackageLocalModel) {
        storedPackage.value = model
    }
}
