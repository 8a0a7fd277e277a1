/*
 * Declares a suspending sink for the error result that ends an artifact download flow.
 */
package com.vc.launcher.feature.application_distribution.impl.domain.port

import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult

interface ArtifactDownloadErrorLogger {
    suspend fun logDownloadFlowTerminalError(error: DownloadApplicationArtifactResult.Error)
}
