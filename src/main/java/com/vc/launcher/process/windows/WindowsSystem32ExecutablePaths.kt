package com.vc.launcher.process.windows

import java.nio.file.Paths

/**
 * Paths of the executables Windows ships in `%SystemRoot%\System32`.
 */
object WindowsSystem32ExecutablePaths {
    private const val DEFAULT_SYSTEM_ROOT = "C:\\Windows"

    /** `%SystemRoot%\System32\<executableFileName>`; `C:\Windows` stands for an unset SystemRoot. */
    fun resolveSystem32Executable(executableFileName: String): String {
        // A full path keeps the lookup off PATH and the working directory; a blank SystemRoot
        // counts as unset.
        val systemRoot = System.getenv("SystemRoot")?.takeIf { it.isNotBlank() } ?: DEFAULT_SYSTEM_ROOT
        return Paths.get(systemRoot, "System32", executableFileName).toString()
    }
}
