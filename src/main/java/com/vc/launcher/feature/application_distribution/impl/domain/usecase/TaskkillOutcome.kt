package com.vc.launcher.feature.application_distribution.impl.domain.usecase

/**
 * Result of running `taskkill` before post-exit polling of the host gateway.
 *
 * POS image must stop even when `taskkill` times out (hung / slow images): treat wait timeout as forensic signal only;
 * [JvmTerminateVcPosProcessesUseCase] still polls [com.vc.launcher.logic.gateway.VcPosHostProcessGateway] until the host is gone or throws.
 */
internal data class TaskkillOutcome(
    val finishedWithinTimeout: Boolean,
    val exitCode: Int,
)
