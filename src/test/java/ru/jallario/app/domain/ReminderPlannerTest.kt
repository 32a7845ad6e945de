package ru.jallario.app.domain

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test

class ReminderPlannerTest {
    private val now = LocalDateTime.of(2026, 3, 10, 12, 0)

    // March 2026
    private fun item(key: String, kind: AgendaKind, day: Int, hour: Int, min: Int = 0) =
        AgendaItem(key, kind, LocalDateTime.of(2026, 3, day, hour, min), allDay = false, title = key)

    private val agenda = listOf(
        item("dl-1", AgendaKind.DEADLINE, 14, 18), // 3d: 11th 18:00, 1d: 13th 18:00
        item("dl-2", AgendaKind.DEADLINE, 12, 9),  // 3d: 9th (past), 1d: 11th 09:00
        item("pp-1", AgendaKind.PERIOD, 12, 0),    // 11th 10:00
        item("vw-1", AgendaKind.VIEW, 12, 0),      // 11th 10:00
        item("ls-1", AgendaKind.LESSON, 11, 8),    // 11th 07:00
        item("ls-2", AgendaKind.LESSON, 10, 12, 30), // 11:30 today, already past
        item("dl-3", AgendaKind.DEADLINE, 26, 12), // 3d: 23rd; 1d: 25th, past the 14-day horizon
    )

    @Test
    fun keepsThreeADayByPriorityInsideTheWindow() {
        val plan = ReminderPlanner.plan(agenda, ReminderSettings(), now)
        // the 11th has five: DEADLINE_1D, PERIOD_TOMORROW and DEADLINE_3D outrank VIEW_1D and LESSON_1H
        assertEquals(listOf("dl-2-1d", "pp-1-1d", "dl-1-3d", "dl-1-1d", "dl-3-3d"), plan.map { it.key })
        assertEquals(LocalDateTime.of(2026, 3, 11, 18, 0), plan[2].fireAt)
    }

    @Test
    fun switchesDropTheirKindsAndViewsFollowDeadlines() {
        val plan = ReminderPlanner.plan(agenda, ReminderSettings(deadlines = false), now)
        // without deadlines and views the lesson gets its place on the 11th
        assertEquals(listOf("ls-1-1h", "pp-1-1d"), plan.map { it.key })
    }
}
