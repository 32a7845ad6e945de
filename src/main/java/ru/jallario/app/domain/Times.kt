package ru.jallario.app.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime

/**
 * Время: всё хранится и сравнивается в МСК в виде LocalDateTime,
 * а перевод в эпоху-миллисекунды — одна функция для будильников.
 */
object Times {
    fun nowMsk(): LocalDateTime = LocalDateTime.now(MSK)

    fun todayMsk(): LocalDate = LocalDate.now(MSK)

    /** "YYYY-MM-DDTHH:MM" или "YYYY-MM-DD" (день целиком, до 23:59). */
    fun parseLocal(text: String?): LocalDateTime? {
        if (text.isNullOrBlank()) return null
        // Only the first 16 characters are parsed, so seconds are ignored; date-only text fails
        // here and falls back to 23:59.
        return runCatching { LocalDateTime.parse(text.take(16)) }.getOrNull()
            ?: runCatching { LocalDate.parse(text.take(10)).atTime(23, 59) }.getOrNull()
    }

    /** ISO с поясом (…+03:00 / …Z) → МСК. */
    fun parseIsoToMsk(text: String?): LocalDateTime? {
        if (text.isNullOrBlank()) return null
        // Text without an offset fails to parse and yields null.
        return runCatching { OffsetDateTime.parse(text).atZoneSameInstant(MSK).toLocalDateTime() }.getOrNull()
    }

    /** Время в UTC вида "2026-07-12 12:00:00" → МСК. */
    fun parseUtcToMsk(text: String?): LocalDateTime? {
        if (text.isNullOrBlank()) return null
        // Cut to 19 characters, dropping fractional seconds or any trailing zone suffix.
        val normalized = text.trim().replace(' ', 'T').take(19) // "2026-07-12T12:00:00"
        return runCatching {
            LocalDateTime.parse(normalized).atOffset(ZoneOffset.UTC).atZoneSameInstant(MSK).toLocalDateTime()
        }.getOrNull()
    }

    /** Миллисекунды эпохи для будильника/таймера. */
    fun toEpochMillis(msk: LocalDateTime): Long =
        ZonedDateTime.of(msk, MSK).toInstant().toEpochMilli()
}
