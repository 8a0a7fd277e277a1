/*
 * Keeps the user settings in a state flow seeded at construction. The getters return the current
 * value, and updateSettings applies a transform through an atomic compare-and-set loop, which may
 * repeat it.
 */
package com.vc.launcher.logic.repository

import com.vc.launcher.model.UserSettings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the user settings in memory, seeded at start.
 */
class UserSettingsRepository(
    initialSettings: UserSettings,
) {
    private val settings = MutableStateFlow(initialSettings)

    val currentSettings: UserSettings
        get() = settings.value

    suspend fun getCurrentSettings(): UserSettings = settings.value

    suspend fun updateSettings(transform: (UserSettings) -> UserSettings) {
        settings.update(transform)
    }
}
