/*
 * Pairs one HTTP round's outcome with the session state that round left.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.model

internal data class ApplicationArtifactRoundExecutionResult(
    val outcome: ArtifactHttpRoundOutcome,
    val session: ApplicationArtifactDownloadSession,
)
