/*
 * Checks how EfrsbMapper.toLot turns a register lot record into a club Lot: the title taken from
 * the description, kopeck amounts rounded to rubles, category and auction kind mapped to codes,
 * and PpSettings derived from the price steps.
 */
package ru.jallario.app.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.jallario.app.data.EfLot
import ru.jallario.app.data.EfStep
import ru.jallario.app.data.PpSettings

class EfrsbMapperTest {
    @Test
    fun titleIsTheFirstPartOfTheDescriptionOrTheLotNumber() {
        // The title is the description up to the first comma, trimmed; when that part is empty,
        // the next case falls back to the lot number n.
        assertEquals("Flat 45 m2", EfrsbMapper.toLot(EfLot(d = " Flat 45 m2, Moscow; floor 3"), 1).title)
        assertEquals("Лот № 3", EfrsbMapper.toLot(EfLot(n = 3, d = ", no text"), 1).title)
        // longer than 90: 88 characters and an ellipsis
        assertEquals("a".repeat(88) + "…", EfrsbMapper.toLot(EfLot(d = "a".repeat(100)), 1).title)
    }

    @Test
    fun fieldsComeOverWithPricesFromKopecks() {
        // p = 123 456 789 kopecks is 1 234 567.89 rubles, rounded to 1 234 568; the zoned at text
        // becomes the local deadline 2026-03-12T18:00.
        val lot = EfrsbMapper.toLot(
            EfLot(id = 77, n = 2, p = 123_456_789, dep = 50, depp = 10.0, cat = "auto", po = true, kind = "ClosePublicOffer",
                url = "http://efrsb", at = "2026-03-12 18:00:00+03", bp = true, bn = "Ivanov"),
            id = 5,
        )
        // 1 234 567.89 ₽ → 1 234 568, 0.50 ₽ rounds half up to 1; only https links are kept;
        // with bp the debtor's name is not carried over
        assertEquals(
            listOf(1_234_568.0, 1.0, 77L, "2", "CAR", "PP_CLOSED", "STUDY", "2026-03-12T18:00", "", ""),
            with(lot) { listOf(startPrice, deposit, efrsbLot, lotNo, type, auctionType, status, deadline, efrsb, debtor) },
        )
        // A date-only at gives no deadline, rep makes the auction REPEAT, and an unknown cat falls
        // back to OTHER.
        val plain = EfrsbMapper.toLot(EfLot(cat = "yacht", rep = true, at = "2026-03-12"), 1)
        assertEquals(listOf(0.0, "OTHER", "REPEAT", null), with(plain) { listOf(startPrice, type, auctionType, deadline) })
    }

    @Test
    fun ppTakesMediansOfTheStepGrid() {
        // 1000 → 950 → 850 → 800 ₽: drops 5%, 10%, 5% of the start → median 5%;
        // gaps 10, 5, 7 days → median 7
        val steps = listOf(
            EfStep(1, "2026-03-02 00:00:00", null, 100_000), EfStep(2, "2026-03-12", null, 95_000),
            EfStep(3, "2026-03-17", null, 85_000), EfStep(4, "2026-03-24", null, 80_000),
        )
        // start is the first step and cutoff the last, both in rubles (100 000 → 1000, 80 000 →
        // 800); from is the first step's date and count the number of steps.
        assertEquals(PpSettings(start = 1000.0, step = 5.0, days = 7, from = "2026-03-02", cutoff = 800.0, count = 4),
            EfrsbMapper.toLot(EfLot(po = true, steps = steps), 1).pp)
        // no dates: 7 days, no start date; a third off rounds to 33.33%
        val undated = listOf(EfStep(price = 100_000), EfStep(price = 66_667))
        assertEquals(PpSettings(start = 1000.0, step = 33.33, days = 7, from = null, cutoff = 667.0, count = 2),
            EfrsbMapper.toLot(EfLot(steps = undated), 1).pp)
        // A single step is too few to derive settings from, so pp is null.
        assertNull(EfrsbMapper.toLot(EfLot(steps = steps.take(1)), 1).pp)
    }
}
