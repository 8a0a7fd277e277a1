package com.vc.launcher.feature.application_distribution.impl.data.download.utils

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.contentLength

/**
 * Разбор **полной длины** ресурса из ответа сервера.
 *
 * Если есть [Content-Range: `bytes a-b/M`] — [M] это **ожидаемая длина ресурса** (итоговый размер файла).
 * Иначе (или при `*` / пустом суффиксе) — положительный [HttpResponse.contentLength], а без него — [null].
 */
// MARK: Получение размера файла для загрузки.
internal fun HttpResponse.entityTotalBytesFromContentRangeOrLength(): Long? {
    headers[HttpHeaders.ContentRange]?.let { range ->
        // Content-Range: bytes 0-99/4096 → размер ресурса M
        val totalPart = range.substringAfterLast('/')
        if (totalPart != "*" && totalPart.isNotBlank()) {
            // An unparsable total falls through to Content-Length instead of returning null.
            totalPart.toLongOrNull()?.let { return it }
        }
    }
    return contentLength()?.takeIf { it > 0L }
}

// MARK: Получение полного размера целевого файла из HTTP-ответа.
internal fun HttpResponse.resourceTotalLengthOrNull(byteRangeStart: Long): Long? {
    headers[HttpHeaders.ContentRange]?.let { range ->
        // Фактический total из частичного 206 ответа сервера.
        val totalPart = range.substringAfterLast('/')
        // Unlike the function above, a blank total is not skipped here, but toLongOrNull on it
        // fails and the code falls through.
        if (totalPart != "*") {
            totalPart.toLongOrNull()?.let { return it }
        }
    }
    // With a nonzero start, Content-Length covers only the remaining range, e.g. 600 of 1000
    // bytes, so it is not used as the total.
    if (byteRangeStart == 0L) {
        // При полной загрузке Content-Length отражает весь артефакт на сервере.
        return contentLength()?.takeIf { it > 0L }
    }
    // При частичной загрузке Content-Length не гарантирует размера целевого файла.
    return null
}
