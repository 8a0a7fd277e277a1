package com.vc.launcher.feature.application_distribution.api.container

import com.vc.launcher.feature.application_distribution.api.model.ApplicationArtifactOnDiskReadinessUi
import org.jetbrains.compose.resources.StringResource
import pro.respawn.flowmvi.api.MVIAction
import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.MVIState

/**
 * [readiness] is null until the first check. The byte counts are those of a running download,
 * null when none runs; [totalBytes] is also null while the size is unknown.
 */
public data class ApplicationDistributionState(
    val readiness: ApplicationArtifactOnDiskReadinessUi? = null,
    val downloadedBytes: Long? = null,
    val totalBytes: Long? = null,
    val isWaitingForNetwork: Boolean = false,
) : MVIState

/**
 * Main sends these for its "check", "download" and "install" commands.
 */
public sealed interface ApplicationDistributionIntent : MVIIntent {
    /** Checks the release zip on disk. */
    public data object CheckArtifact : ApplicationDistributionIntent

    /** Downloads the release zip, resuming a partial one. */
    public data object DownloadArtifact : ApplicationDistributionIntent

    /** Stops a running VC POS, installs the newest zip and starts the VC POS in it. */
    public data object InstallAndLaunch : ApplicationDistributionIntent
}

/**
 * One-off events delivered through the store's actions flow, apart from the state. Main prints a
 * message by its resource key.
 */
public sealed interface ApplicationDistributionAction : MVIAction {
    /** A download or install ended in an error; [message] tells the user which. */
    public data class ShowErrorMessage(
        val message: StringResource,
    ) : ApplicationDistributionAction

    /** The installed VC POS was started. */
    public data class VcPosLaunched(
        val executableAbsolutePath: String,
    ) : ApplicationDistributionAction
}
