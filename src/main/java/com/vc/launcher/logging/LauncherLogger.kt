package com.vc.launcher.logging

/**
 * Launcher log: one line per message on standard error, in the form `W/Tag: text`, followed by the
 * stack trace when a throwable is given. The message lambda runs only when the line is written.
 */
object LauncherLogger {
    /**
     * Every level writes; the level is only the first character of the line.
     */
    fun d(tag: String, throwable: Throwable? = null, message: () -> String) = log('D', tag, throwable, message)

    fun i(tag: String, throwable: Throwable? = null, message: () -> String) = log('I', tag, throwable, message)

    fun w(tag: String, throwable: Throwable? = null, message: () -> String) = log('W', tag, throwable, message)

    fun e(tag: String, throwable: Throwable? = null, message: () -> String) = log('E', tag, throwable, message)

    /**
     * Writes regardless of level.
     */
    private fun log(level: Char, tag: String, throwable: Throwable?, message: () -> String) {
        // One synchronized block per message, so lines from several threads never interleave.
        synchronized(this) {
            // The message lambda runs inside the lock, so it should not log itself.
            System.err.println("$level/$tag: ${message()}")
            // The trace also goes to standard error, under the same lock, directly after its line.
            throwable?.printStackTrace()
        }
    }
}
