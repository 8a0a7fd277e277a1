/*
 * Ways one HTTP download round can end: success, terminal error, or restart.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.model

internal enum class ArtifactHttpRoundOutcome {
    CompletedSuccess,
    TerminalError,
    RestartFromScratch,
    RestartDueToDigestMismatch,
}
