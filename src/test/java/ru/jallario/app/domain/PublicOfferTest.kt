/*
 * Checks PublicOffer.periods, which lays out the price-reduction periods of a PpSettings. For each
 * period it checks the price, the inclusive dates, whether today falls in or after it, and whether
 * the price meets the ROI target of the calc input. The first passing period is marked as the
 * target. Count defaults and bounds are covered, as are inputs missing the data that dates and
 * passes need.
 */
package ru.jallario.app.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.jallario.app.data.PpSettings

class PublicOfferTest {
    // PROFIT base, no tax, no costs, target 20%: a period passes while price ≤ 1000 / 1.2 = 833.33.
    private val input = CalcInput(sale = 1000.0, roiTarget = 20.0)
    /**
     * step 10 is a percent of start, so each 7-day period from 2 March is 100 cheaper, down to the
     * 750 cutoff.
     */
    private val pp = PpSettings(start = 1000.0, step = 10.0, days = 7, from = "2026-03-02T09:00", cutoff = 750.0, count = 4)

    @Test
    fun periodsStepDownToTheCutoffWithInclusiveDatesAndOneTarget() {
        val list = PublicOffer.periods(pp, input, full = false, today = LocalDate.of(2026, 3, 10))
        // 1000·(1 − 0.1·i) → 1000, 900, 800, 700 → cut to 750
        assertEquals(listOf(1000.0, 900.0, 800.0, 750.0), list.map { it.price })
        assertEquals(listOf(false, false, true, true), list.map { it.pass })
        // Both 800 and 750 pass, but only the first passing period, the higher price, is the
        // target.
        assertEquals(listOf(false, false, true, false), list.map { it.target })
        // 7 days each, inclusive: 02–08, 09–15, 16–22, 23–29 March; today (10th) is in the 2nd
        assertEquals(LocalDate.of(2026, 3, 9) to LocalDate.of(2026, 3, 15), list[1].start to list[1].end)
        // A period is past only once it ended before today; the period that holds today is current
        // instead.
        assertEquals(listOf(true, false, false, false), list.map { it.past })
        assertEquals(listOf(false, true, false, false), list.map { it.current })
    }

    @Test
    fun countDefaultsAndBoundsAndMissingDataGiveNoDatesOrPasses() {
        val today = LocalDate.of(2026, 3, 10)
        // A count of 0 falls back to 10 periods, and 30 is capped at 24.
        assertEquals(10, PublicOffer.periods(pp.copy(count = 0), input, false, today).size)
        assertEquals(24, PublicOffer.periods(pp.copy(count = 30), input, false, today).size)
        // With a start price of zero there is nothing to step down from, so no periods are made.
        assertTrue(PublicOffer.periods(pp.copy(start = 0.0), input, false, today).isEmpty())
        // unparseable date: no dates, none current or past; unfilled input: nothing passes
        val bare = PublicOffer.periods(pp.copy(from = "soon"), CalcInput(), false, today)
        assertTrue(bare.all { it.start == null && it.end == null && !it.current && !it.past && !it.pass && !it.target })
    }
}
