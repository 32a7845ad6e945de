package ru.jallario.app.domain

import java.time.LocalDate
import kotlin.math.max
import ru.jallario.app.data.PpSettings

object PublicOffer {
    // Периоды ПП по графику торгов (П-П): цена периода = start × (1 − step/100 × (n−1)),
    // но не ниже cutoff. Проходной — если данные заполнены и расчёт по цене периода проходит;
    // target — только на первом проходном периоде. start<=0 → периодов нет.
    fun periods(pp: PpSettings, input: CalcInput, full: Boolean, today: LocalDate): List<PpPeriod> {
        if (pp.start <= 0) return emptyList()
        // A non-positive count falls back to 10, then the count is clamped to 1..24 periods.
        val n = (if (pp.count > 0) pp.count else 10).coerceIn(1, 24)
        // A missing or unparseable date leaves every period without dates.
        val from = pp.from?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        val dur = pp.days.coerceAtLeast(0)
        var targetTaken = false
        return List(n) { i ->
            val price = max(pp.cutoff, pp.start * (1 - pp.step / 100.0 * i))
            val pass = input.isFilled && Calc.compute(input, full, price).pass
            val target = pass && !targetTaken
            if (target) targetTaken = true
            val startDate = if (from != null && dur > 0) from.plusDays(dur.toLong() * i) else null
            // End is inclusive: a 7-day period starting on day 1 ends on day 7.
            val endDate = startDate?.plusDays((dur - 1).toLong())
            PpPeriod(
                number = i + 1,
                price = price,
                start = startDate,
                end = endDate,
                pass = pass,
                target = target,
                current = startDate != null && endDate != null && !today.isBefore(startDate) && !today.isAfter(endDate),
                past = endDate != null && today.isAfter(endDate),
            )
        }
    }
}
