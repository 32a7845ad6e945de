/*
 * Keeps the calculator's inputs as raw text and converts between that text and CalcInput. The from
 * function formats a CalcInput into strings, toInput parses every numeric string back with
 * Fmt.parseAmount, and Saver flattens the fields into a list so rememberSaveable can rebuild them.
 */
package ru.jallario.app.ui.screens

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.CostItem
import ru.jallario.app.domain.Fmt

/**
 * Поля калькулятора в виде введённого текста; в числа переводятся
 * только при расчёте ([toInput], [Fmt.parseAmount]).
 */
data class CalcFields(
    val price: String,
    val sale: String,
    val roi: String,
    val term: String,
    val taxRate: String,
    val taxBase: String,
    val costs: Map<String, String>,
) {
    /**
     * taxBase is passed through as text; cost keys are kept as they are and only their values are
     * parsed.
     */
    fun toInput(): CalcInput =
        CalcInput(
            price = Fmt.parseAmount(price),
            sale = Fmt.parseAmount(sale),
            costs = costs.mapValues { Fmt.parseAmount(it.value) },
            taxBase = taxBase,
            taxRate = Fmt.parseAmount(taxRate),
            roiTarget = Fmt.parseAmount(roi),
            term = Fmt.parseAmount(term),
        )

    /**
     * Saver writes only codes from CostItem.entries, so other cost keys do not survive a save and
     * restore; restore reads indices 0 to 5 directly, so the list must hold at least six items.
     */
    companion object {
        // Costs get an entry for every CostItem, and a code missing from input is formatted from
        // 0.0; price and sale use amountInput, the other numbers numberInput.
        fun from(input: CalcInput): CalcFields =
            CalcFields(
                price = Fmt.amountInput(input.price),
                sale = Fmt.amountInput(input.sale),
                roi = Fmt.numberInput(input.roiTarget),
                term = Fmt.numberInput(input.term),
                taxRate = Fmt.numberInput(input.taxRate),
                taxBase = input.taxBase,
                costs = CostItem.entries.associate { it.code to Fmt.amountInput(input.costs[it.code] ?: 0.0) },
            )

        /**
         * Сохранение для rememberSaveable: плоский список — шесть полей, затем затраты
         * в порядке [CostItem.entries]. Отсутствующие в списке затраты восстанавливаются
         * пустыми строками.
         */
        val Saver: Saver<CalcFields, Any> =
            listSaver(
                save = { f ->
                    listOf(f.price, f.sale, f.roi, f.term, f.taxRate, f.taxBase) +
                        CostItem.entries.map { f.costs[it.code].orEmpty() }
                },
                restore = { l ->
                    CalcFields(
                        price = l[0],
                        sale = l[1],
                        roi = l[2],
                        term = l[3],
                        taxRate = l[4],
                        taxBase = l[5],
                        costs =
                            CostItem.entries
                                .mapIndexed { i, c -> c.code to l.getOrElse(6 + i) { "" } }
                                .toMap(),
                    )
                },
            )
    }
}
