/*
 * Holds the calculator's inputs and rebuilds them from a saved record for Calc and Agenda; every
 * amount defaults to zero and the tax base defaults to profit.
 */
package ru.jallario.app.domain

import ru.jallario.app.data.CalcSaved
import ru.jallario.app.data.toAmountMap

/**
 * Входные данные расчёта. Любая база налога, кроме [TAX_INCOME],
 * читается как [TAX_PROFIT].
 */
data class CalcInput(
    val price: Double = 0.0,
    val sale: Double = 0.0,
    val costs: Map<String, Double> = emptyMap(),
    val taxBase: String = TAX_PROFIT,
    val taxRate: Double = 0.0,
    val roiTarget: Double = 0.0,
    val term: Double = 0.0,
) {
    /**
     * Only sale is checked, so input with a sale but no price or costs still counts as filled.
     */
    val isFilled: Boolean get() = sale > 0

    companion object {
        const val TAX_PROFIT = "PROFIT"
        const val TAX_INCOME = "INCOME"

        /**
         * A missing record gives all-zero input, which isFilled treats as not filled.
         */
        fun from(saved: CalcSaved?): CalcInput =
            if (saved == null) {
                CalcInput()
            } else {
                CalcInput(
                    price = saved.price,
                    sale = saved.sale,
                    costs = saved.costs.toAmountMap(),
                    taxBase = if (saved.taxBase == TAX_INCOME) {
                        TAX_INCOME
                    } else {
                        TAX_PROFIT
                    },
                    taxRate = saved.taxRate,
                    roiTarget = saved.roiTarget,
                    term = saved.term,
                )
            }
    }
}
