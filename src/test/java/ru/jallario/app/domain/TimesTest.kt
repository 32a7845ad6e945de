/*
 * Checks how Times reads local, zoned and UTC text into Moscow LocalDateTime values, and how it
 * turns those back into epoch millis using the offset Moscow had on that date.
 */
package ru.jallario.app.domain

import java.time.Instant
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class TimesTest {
    private fun at(month: Int, day: Int, hour: Int, min: Int) = LocalDateTime.of(2026, month, day, hour, min)

    @Test
    fun parseLocalTakesMinutesOrTheWholeDay() {
        // Seconds are dropped, and a bare date stands for its last minute, 23:59.
        assertEquals(
            listOf(at(3, 10, 14, 30), at(3, 10, 23, 59), null, null),
            listOf("2026-03-10T14:30:45", "2026-03-10", "soon", " ").map(Times::parseLocal),
        )
    }

    @Test
    fun zonedAndUtcTextBecomesMoscowTime() {
        // parseIsoToMsk needs an offset: 09:00Z is 12:00 at UTC+3, 09:00+05:00 is 07:00, and text
        // without an offset gives null.
        assertEquals(
            listOf(at(7, 12, 12, 0), at(7, 12, 7, 0), null),
            listOf("2026-07-12T09:00:00Z", "2026-07-12T09:00:00+05:00", "2026-07-12T09:00:00").map(Times::parseIsoToMsk),
        )
        // parseUtcToMsk reads offset-less text as UTC, whether it uses a space or T, and it allows
        // fractional seconds.
        assertEquals(
            listOf(at(7, 12, 15, 0), at(7, 12, 15, 0), null),
            listOf("2026-07-12 12:00:00", "2026-07-12T12:00:00.123Z", "x").map(Times::parseUtcToMsk),
        )
    }

    @Test
    fun epochMillisUseMoscowRules() {
        // 15:00 in Moscow at UTC+3 is 12:00Z.
        assertEquals(Instant.parse("2026-07-12T12:00:00Z").toEpochMilli(), Times.toEpochMillis(at(7, 12, 15, 0)))
        // summer time of 2010 was UTC+4
        assertEquals(Instant.parse("2010-07-01T08:00:00Z").toEpochMilli(),
            Times.toEpochMillis(LocalDateTime.of(2010, 7, 1, 12, 0)))
    }
}
