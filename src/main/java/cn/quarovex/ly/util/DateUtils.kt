package cn.quarovex.ly.util

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId

object DateUtils {
    /** An ISO-8601 time (with offset, or local time read in Asia/Shanghai); null when blank or unreadable. */
    fun parseInstant(text: String?): Instant? {
        val value = text?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
            ?: runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value.replace(' ', 'T')).atZone(ZoneId.of("Asia/Shanghai")).toInstant() }.getOrNull()
    }
}
