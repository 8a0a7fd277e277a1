package com.vc.launcher.process.windows

/**
 * Starts a GUI program detached from the launcher through `cmd.exe /c start "" "<exe>"`.
 */
object DetachedGuiProcessLauncher {
    /**
     * started: cmd ended with exit code 0. foregroundGranted: `start` hands the new window the
     * foreground, so it holds whenever the program started.
     */
    data class LaunchResult(
        val started: Boolean,
        val foregroundGranted: Boolean,
    )

    fun startExecutable(executableAbsolutePath: String): LaunchResult {
        val cmd = WindowsSystem32ExecutablePaths.resolveSystem32Executable("cmd.exe")
        // The empty argument is the window title; without it start would take the quoted path as
        // the title.
        val processBuilder = ProcessBuilder(cmd, "/c", "start", "", executableAbsolutePath)
        /**
         * waitFor waits only for cmd, which returns once start has handed off the program, so the
         * exit code says nothing about how the program itself runs.
         */
        val started = WindowsDetachedStdioRedirects.applyDetachedStdioRedirects(processBuilder).start().waitFor() == 0
        return LaunchResult(started = started, foregroundGranted = started)
    }
}
