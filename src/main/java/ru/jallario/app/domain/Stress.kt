package ru.jallario.app.domain

object Stress {
    /** Стресс-тест: −15% по продаже, +2 мес по сроку (при нулевом сроке — от 1 мес). */
    const val SALE_DROP = 0.15
    const val EXTRA_MONTHS = 2.0

    fun of(input: CalcInput, full: Boolean): CalcResult {
        // A term of zero or less counts as 1 month, so stressed term becomes 3.0.
        val stressed = input.copy(
            sale = input.sale * (1 - SALE_DROP),
            term = (if (input.term > 0) input.term else 1.0) + EXTRA_MONTHS,
        )
        return Calc.compute(stressed, full)
    }
}
