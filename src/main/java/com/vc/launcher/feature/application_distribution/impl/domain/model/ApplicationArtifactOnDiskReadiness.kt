package com.vc.launcher.feature.application_distribution.impl.domain.model

/**
 * Состояние локального zip-артефакта на диске.
 */
sealed interface ApplicationArtifactOnDiskReadiness {
    /**
     * No artifact file is present on disk.
     */
    data object Absent : ApplicationArtifactOnDiskReadiness

    /** Общее: число полученных байтов артефакта. */
    sealed interface WithReceivedBytes : ApplicationArtifactOnDiskReadiness {
        /**
         * This is shared by partial and finished states, so progress can be read without checking
         * which one it is.
         */
        val receivedBytes: Long

        /**
         * [expectedBytes] — ожидаемый размер zip, если известен.
         */
        data class Incomplete(
            override val receivedBytes: Long,
            val expectedBytes: Long?,
        ) : WithReceivedBytes

        /**
         * Only a finished artifact carries its absolute path for further use.
         */
        data class Complete(
            override val receivedBytes: Long,
            val absolutePath: String,
        ) : WithReceivedBytes
    }
}
