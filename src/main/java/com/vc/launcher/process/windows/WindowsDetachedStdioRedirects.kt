package com.vc.launcher.process.windows

/**
 * Redirects of a child process that nobody reads from: its output and errors are discarded, so a
 * full pipe can never block it.
 */
object WindowsDetachedStdioRedirects {
    /**
     * Returns the same builder, so the call can be chained straight into start().
     */
    fun applyDetachedStdioRedirects(processBuilder: ProcessBuilder): ProcessBuilder =
        processBuilder
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
}
