package com.vc.launcher.feature.application_distribution.impl.domain.usecase

/**
 * Stops `VC POS.exe`.
 *
 * JVM implementation: runs `taskkill /F /IM …` via `%SystemRoot%\System32\taskkill.exe` then polls
 * [com.vc.launcher.logic.gateway.VcPosHostProcessGateway]. If the host still exists after polls, throws [IllegalStateException].
 */
interface TerminateVcPosProcessesUseCase {
    /**
     * This throws IllegalStateException when the host is still running after polling, and rethrows
     * any failure from running taskkill.
     */
    suspend operator fun invoke()
}
