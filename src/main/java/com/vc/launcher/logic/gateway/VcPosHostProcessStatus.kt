/*
 * Result of checking whether a VC POS host process is alive.
 */
package com.vc.launcher.logic.gateway

enum class VcPosHostProcessStatus {
    Running,
    NotRunning,
}
