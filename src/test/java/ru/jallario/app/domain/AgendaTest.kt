package ru.jallario.app.domain

import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.jallario.app.data.CalcSaved
import ru.jallario.app.data.Lesson
import ru.jallario.app.data.Lot
import ru.jallario.app.data.PpSettings

class AgendaTest {
    private val now = LocalDateTime.of(2026, 3, 10, 12, 0)

    // Periods start 9, 16 and 23 March at 1000, 900, 800; the calc's max price is 1000 / 1.2.
    private val pp = PpSettings(start = 1000.0, step = 10.0, days = 7, from = "2026-03-09", count = 3)
    private val calc = CalcSaved(sale = 1000.0, roiTarget = 20.0)

    private val lots = listOf(
        Lot(id = 1, pp = pp, calc = calc, deadline = "2026-03-12T18:00", viewDate = "2026-03-16"),
        // closed: no periods (not watched), no deadline, no view
        Lot(id = 2, status = "BID", pp = pp, deadline = "2026-03-12T18:00", viewDate = "2026-03-17"),
        // deadline on the (exclusive) horizon end, view today (kept), view in the past (dropped)
        Lot(id = 3, deadline = "2026-06-08T12:00", viewDate = "2026-03-10"),
        Lot(id = 4, deadline = "2026-03-10T12:00", viewDate = "2026-03-09"),
    )

    private val lessons = listOf(
        Lesson(id = 1, startsAt = "2026-03-11T07:00:00Z"),
        Lesson(id = 2, startsAt = "2026-03-11T08:00:00Z", cancelled = true),
        Lesson(id = 3, startsAt = "2026-03-10T12:00:00+03:00"),
        Lesson(id = 4, startsAt = "2026-03-12T10:00:00"),
    )

    @Test
    fun buildsWindowsDeadlinesViewsAndLessonsInTimeOrder() {
        val items = Agenda.build(lots, lessons, full = false, now = now)
        // the 9 March window is not after today; at 16 March midnight the window precedes the view
        assertEquals(listOf("vw-3", "ls-1", "dl-1", "pp-1-2", "vw-1", "pp-1-3"), items.map { it.key })
        // the lesson's UTC time is shown in Moscow time
        assertEquals(LocalDateTime.of(2026, 3, 11, 10, 0), items[1].at)
        val (p2, p3) = items[3] to items[5]
        assertEquals(1000.0 / 1.2, p2.maxPrice!!, 1e-6)
        assertEquals(listOf(900.0, 0.0, 0.0, 800.0, 1.0, 1.0),
            listOf(p2, p3).flatMap { listOf(it.price, if (it.pass) 1.0 else 0.0, if (it.target) 1.0 else 0.0) })
        // without a sale price the max price stays null
        assertEquals(null, Agenda.build(listOf(lots[0].copy(calc = null)), emptyList(), false, now)[1].maxPrice)
        // a 10-day horizon ends 20 March 12:00
        assertEquals(items.take(5), Agenda.build(lots, lessons, false, now, horizonDays = 10))
    }
}
