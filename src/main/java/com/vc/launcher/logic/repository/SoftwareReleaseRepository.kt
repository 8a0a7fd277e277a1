/*
 * Keeps the release sync state in a state flow seeded at construction. Reads return the latest
 * value, and updates apply a transform atomically through a compare-and-set loop.
 */
package com.vc.launcher.logic.repository

import com.vc.launcher.logic.model.SoftwareReleaseSyncState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the release sync state in memory, seeded at start.
 */
class SoftwareReleaseRepository(
    initialSyncState: SoftwareReleaseSyncState,
) {
    private val syncState = MutableStateFlow(initialSyncState)

    val currentSyncState: SoftwareReleaseSyncState
        get() = syncState.value

    suspend fun getCurrentSyncState(): SoftwareReleaseSyncState = syncState.value

    /**
     * Under concurrent updates the transform may run more than once, so it must have no side
     * effects.
     */
    suspend fun updateSyncState(transform: (SoftwareReleaseSyncState) -> SoftwareReleaseSyncState) {
        syncState.update(transform)
    }
}
