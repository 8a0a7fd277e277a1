package com.vc.launcher.feature.application_distribution.impl.domain.usecase

import com.vc.launcher.process.windows.WindowsSystem32ExecutablePaths

/**
 * This is unused here and only matches the 5 s mentioned in the caller's timeout log.
 */
private const val TASKKILL_WAIT_TIMEOUT_SECONDS = 5L

/**
 * The image name is passed as a single list element, so the space in "VC POS.exe" needs no
 * quoting.
 */
internal fun buildTaskkillCommand(imageName: String): List<String> {
    val taskkill = WindowsSystem32ExecutablePaths.resolveSystem32Executable("taskkill.exe")
    return listOf(
        taskkill,
        "/F",
        "/IM",
        imageName,
    )
}
