package com.vc.launcher.logic.gateway

/**
 * Tells whether the VC POS host runs: a live process whose command, or one of its arguments, is a
 * file named `VC POS.exe` (the latter covers a host started through an interpreter).
 */
class VcPosHostProcessGateway {
    fun queryHostProcessStatus(): VcPosHostProcessStatus {
        val running =
            ProcessHandle.allProcesses().anyMatch { process ->
                val info = process.info()
                // The OS may withhold the command or arguments, for example for other users'
                // processes; such processes never match.
                val commandLine = listOfNotNull(info.command().orElse(null)) + info.arguments().orElse(emptyArray())
                // The process may have exited since the snapshot, so it must still be alive. The
                // file name is compared ignoring case.
                process.isAlive && commandLine.any { part -> fileName(part).equals(VC_POS_EXECUTABLE_NAME, ignoreCase = true) }
            }
        return if (running) VcPosHostProcessStatus.Running else VcPosHostProcessStatus.NotRunning
    }

    /** Last segment of a Windows or POSIX path. */
    private fun fileName(path: String): String = path.substringAfterLast('/').substringAfterLast('\\')

    private companion object {
        const val VC_POS_EXECUTABLE_NAME = "VC POS.exe"
    }
}
