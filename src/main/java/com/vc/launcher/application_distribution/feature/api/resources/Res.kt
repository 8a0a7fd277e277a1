/*
 * Declares typed handles for the feature's error strings. Each handle is a lazily built
 * StringResource that points at a byte range in one compiled strings file, is created on first
 * access and is then reused. The opt-in allows building StringResource and ResourceItem directly.
 */
@file:OptIn(InternalResourceApi::class)

package com.vc.launcher.application_distribution.feature.api.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * String resources of the application distribution feature, in the form the Compose resources
 * plugin generates; the texts are in [STRINGS_PATH].
 */
public object Res {
    /**
     * An empty namespace that the handles below extend, so that they read as `Res.string.name`.
     */
    public object string
}

/**
 * Every handle has a single item in this one file with an empty qualifier set, so the same text is
 * chosen whatever the environment.
 */
private const val STRINGS_PATH: String = "composeResources/com.vc.launcher.application_distribution.feature.api.resources/values/strings.commonMain.cvr"

/**
 * The id is the key with a `string:` prefix; offset and size select the entry's bytes, e.g. offset
 * 101 and size 186 cover bytes 101 through 286 of the file.
 */
private fun stringResource(key: String, offset: Long, size: Long): StringResource =
    StringResource("string:$key", key, setOf(ResourceItem(emptySet(), STRINGS_PATH, offset, size)))

/**
 * Each entry starts one byte after the previous one ends: 0 plus 100 gives 100, and the next
 * entry's offset is 101.
 */
public val Res.string.vc_launcher_application_distribution_download_failed: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_download_failed", 0, 100) }

public val Res.string.vc_launcher_application_distribution_download_failed_configuration: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_download_failed_configuration", 101, 186) }

public val Res.string.vc_launcher_application_distribution_download_failed_digest: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_download_failed_digest", 288, 151) }

public val Res.string.vc_launcher_application_distribution_download_failed_http: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_download_failed_http", 440, 121) }

public val Res.string.vc_launcher_application_distribution_download_failed_network: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_download_failed_network", 562, 160) }

public val Res.string.vc_launcher_application_distribution_download_failed_timeout: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_download_failed_timeout", 723, 124) }

public val Res.string.vc_launcher_application_distribution_install_error_distribution_installation_failed: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_install_error_distribution_installation_failed", 848, 159) }

public val Res.string.vc_launcher_application_distribution_install_error_executable_not_found: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_install_error_executable_not_found", 1008, 147) }

public val Res.string.vc_launcher_application_distribution_install_error_start_failed: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_install_error_start_failed", 1156, 111) }

public val Res.string.vc_launcher_application_distribution_install_error_unexpected: StringResource
    by lazy { stringResource("vc_launcher_application_distribution_install_error_unexpected", 1268, 141) }
