/*
 * Adapts a FlowCollector into a suspend function, so code that reports round results through a
 * plain callback emits each DownloadApplicationArtifactResult straight into the flow.
 */
package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

import com.vc.launcher.feature.application_distribution.impl.domain.result.DownloadApplicationArtifactResult

import kotlinx.coroutines.flow.FlowCollector

internal class RoundResultCollector(
    private val collector: FlowCollector<DownloadApplicationArtifactResult>,
) : suspend (DownloadApplicationArtifactResult) -> Unit {
    override suspend fun invoke(result: DownloadApplicationArtifactResult) {
        collector.emit(result)
    }
}
