/*
 * Runs the given command as a child process with detached stdio, waits a bounded time and reports
 * whether it finished and its exit code.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.usecase

import com.vc.launcher.process.windows.WindowsDetachedStdioRedirects
import java.util.concurrent.TimeUnit

internal object DefaultTaskkillProcessRunner : TaskkillProcessRunner {
    override fun run(command: List<String>): TaskkillOutcome {
        val processBuilder = ProcessBuilder(command)
        val process = WindowsDetachedStdioRedirects
            .applyDetachedStdioRedirects(processBuilder)
            .start()
        // Blocks for at most TASKKILL_WAIT_TIMEOUT_SECONDS and returns false if the process is
        // still running.
        val finished = process.waitFor(TASKKILL_WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        val exitCode =
            if (finished) {
                process.exitValue()
            } else {
                // exitValue would throw on a live process, so the process is killed and -1 marks
                // the exit code as unknown.
                process.destroyForcibly()

                -1
            }

        return TaskkillOutcome(
            finishedWithinTimeout = finished,
            exitCode = exitCode,
        )
    }
}
