/*
 * Describes the release zip on disk for the UI as absent, partly received or complete. The two
 * received states both expose a received byte count, and only the partial one carries an optional
 * expected size.
 */
package com.vc.launcher.feature.application_distribution.api.model

/**
 * Состояние zip-артефакта на диске для UI.
 */
public sealed interface ApplicationArtifactOnDiskReadinessUi {
    public data object Absent : ApplicationArtifactOnDiskReadinessUi

    public sealed interface WithReceivedBytes : ApplicationArtifactOnDiskReadinessUi {
        public val receivedBytes: Long

        /** [expectedBytes] — ожидаемый размер zip, если известен. */
        public data class Incomplete(
            override val receivedBytes: Long,
            val expectedBytes: Long?,
        ) : WithReceivedBytes

        public data class Complete(
            override val receivedBytes: Long,
        ) : WithReceivedBytes
    }
}
