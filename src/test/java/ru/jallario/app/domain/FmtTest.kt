/*
 * Pins Fmt's ruble and percent text, amount parsing and Russian date text. Digit groups and units
 * are separated by non-breaking spaces, which nb lets the expected strings write as underscores.
 */
package ru.jallario.app.domain

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class FmtTest {
    /**
     * U+00A0, the non-breaking space that Fmt puts between digit groups and before units.
     */
    private val sp = "\u00A0"

    // "_" stands for the non-breaking space
    private fun nb(s: String) = s.replace("_", sp)

    /**
     * short scales by size to тыс, млн or млрд with one decimal after a comma and drops ",0" (3
     * 900 000 → 3,9 млн, 10 000 000 → 10 млн); the Kop variants divide by 100 first, so 250 000
     * 000 000 kopecks gives 2,5 млрд ₽.
     */
    @Test
    fun moneyGroupsWithNonBreakingSpacesAndScales() {
        // typographic minus, −1234.5 rounds half up; kopecks: 2.5e9 ₽, 1e7 ₽ (",0" dropped), negatives via rub
        assertEquals(
            listOf("1_534_820_₽", "\u22121_234_₽", "1_234_567", "3,9_млн", "10_млн", "800_тыс",
                "2,5_млрд_₽", "10_млн_₽", "\u22125_000_000_₽", "123_457_₽", "—", "—", "8,5%").map(::nb),
            listOf(Fmt.rub(1_534_820.0), Fmt.rub(-1234.5), Fmt.int(1_234_567), Fmt.short(3_900_000.0),
                Fmt.short(10_000_000.0), Fmt.short(800_000.0), Fmt.shortKop(250_000_000_000), Fmt.shortKop(1_000_000_000),
                Fmt.shortKop(-500_000_000), Fmt.rubKop(12_345_678), Fmt.shortKop(null), Fmt.rubKop(null), Fmt.pct(0.085)),
        )
    }

    @Test
    fun inputFieldsRoundTripThroughParseAmount() {
        // parseAmount accepts plain or non-breaking spaces and a decimal comma, and gives 0 for
        // text it cannot read.
        assertEquals(1_534_820.0, Fmt.parseAmount("1 534 820"), 0.0)
        assertEquals(1_534_820.5, Fmt.parseAmount(nb("1_534_820,5")), 0.0)
        assertEquals(0.0, Fmt.parseAmount("abc"), 0.0)
        // amountInput rounds to whole rubles, so 1 534 820.4 comes back as 1 534 820.
        assertEquals(1_534_820.0, Fmt.parseAmount(Fmt.amountInput(1_534_820.4)), 0.0)
        // numberInput shows zero as an empty field and leaves out a zero fraction.
        assertEquals(listOf("", "8", "4,5"), listOf(Fmt.numberInput(0.0), Fmt.numberInput(8.0), Fmt.numberInput(4.5)))
        assertEquals(4.5, Fmt.parseAmount(Fmt.numberInput(4.5)), 0.0)
    }

    @Test
    fun datesInRussian() {
        val d = LocalDate.of(2026, 6, 17)
        assertEquals("Июнь 2026", Fmt.monthYear(d))
        assertEquals("Среда, 17 июня", Fmt.weekdayHeading(d))
        // midnight means no time; too short gives ""; an unparseable ISO date stays as is
        assertEquals(
            listOf("24.06.2026 14:00", "24.06.2026", "24.06.2026", "", "24.06.2026", "x"),
            listOf(Fmt.efrsbDate("2026-06-24 14:00:00"), Fmt.efrsbDate("2026-06-24 00:00:00"),
                Fmt.efrsbDate("2026-06-24 14:00:00", withTime = false), Fmt.efrsbDate("2026-06"),
                Fmt.isoDate("2026-06-24T10:00:00+03:00"), Fmt.isoDate("x")),
        )
    }
}
