package com.vc.launcher.feature.application_distribution.impl.domain.usecase

/**
 * Runs `taskkill` to force-kill processes by image name.
 *
 * The production implementation swallows process-wait timeouts and forcibly destroys the child process, so the
 * caller's post-exit poll runs whether or not `taskkill` itself finished responsively.
 */
internal interface TaskkillProcessRunner {
    /**
     * This blocks the calling thread, so callers should invoke it off the main thread, as the use
     * case does on Dispatchers.IO.
     */
    fun run(command: List<String>): TaskkillOutcome
}
