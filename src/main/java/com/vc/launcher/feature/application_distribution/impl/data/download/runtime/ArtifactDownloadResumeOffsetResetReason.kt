package com.vc.launcher.feature.application_distribution.impl.data.download.runtime

/**
 * Отладка: почему сбросилось смещение докачки артефакта.
 */
internal enum class ArtifactDownloadResumeOffsetResetReason {
    /** Несовпадение digest. */
    DigestMismatch,

    /** Существующее содержимое отброшено. */
    DiscardExisting,

    /** При докачке сервер вернул полное тело (HTTP 200 OK). */
    FullOkWhileResuming,

    /** Причина не определена. */
    Unknown,
}
