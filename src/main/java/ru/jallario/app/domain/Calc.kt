package ru.jallario.app.domain

import kotlin.math.max
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import ru.jallario.app.data.CalcSaved

/**
 * Расчёт: сумма расходов, налоговая база и максимальная
 * допустимая цена покупки для достижения целевой рентабельности.
 *
 * База:
 *   • INCOME (с выручки) — налог = ставка × выручка;
 *   • PROFIT             — налог = ставка × max(0, выручка − (цена + расходы)).
 * Прибыль = выручка − (цена + расходы) − налог.
 * Рентабельность = прибыль / (цена + расходы).
 *
 * Максимальная цена даёт прибыль ровно на уровне цели (ROI = цель):
 *   • с выручки: max = (выручка − ставка×выручка − (1+цель)×расходы) / (1+цель)
 *   • с прибыли: k = цель / (1−ставка),
 *                max = (выручка − (1+k)×расходы) / (1+k)
 */
object Calc {

    /**
     * Only items available in this mode count, and a missing amount counts as zero.
     */
    fun costSum(input: CalcInput, full: Boolean): Double =
        CostItem.available(full).sumOf { input.costs[it.code] ?: 0.0 }

    fun compute(
        input: CalcInput,
        full: Boolean,
        /** Цена для расчёта прибыли/рентабельности; по умолчанию — [CalcInput.price]. */
        price: Double = input.price,
    ): CalcResult {
        val expenses = costSum(input, full)
        val total = price + expenses
        val sale = input.sale
        val rate = input.taxRate / 100
        val target = input.roiTarget / 100
        // A term of zero or less counts as one month, so annualizing never divides by zero.
        val months = if (input.term > 0) input.term else 1.0

        val tax = if (input.taxBase == CalcInput.TAX_INCOME) {
            rate * sale
        } else {
            // A loss gives zero tax, never a negative one.
            rate * max(0.0, sale - total)
        }
        val profit = sale - total - tax
        val roi = if (total > 0) profit / total else 0.0
        // With an INCOME base, sale 1000, rate 6%, target 20% and expenses 100 give (1000 − 60 −
        // 120) / 1.2 ≈ 683.33, where ROI is exactly 20%.
        val maxPrice = if (input.taxBase == CalcInput.TAX_INCOME) {
            (sale - rate * sale - (1 + target) * expenses) / (1 + target)
        } else {
            // При ставке ≥ 100% делитель (1 − ставка) не положителен —
            // тогда берётся сама цель.
            val coef = if (rate < 1) target / (1 - rate) else target
            (sale - (1 + coef) * expenses) / (1 + coef)
        }
        // annual scales ROI to 12 months, so 0.2 over 6 months gives 0.4.
        return CalcResult(
            costs = expenses,
            invested = total,
            tax = tax,
            profit = profit,
            roi = roi,
            annual = 12.0 * roi / months,
            maxPrice = maxPrice,
            pass = roi >= target && total > 0,
        )
    }
}

/** Ввод калькулятора → сохраняемый вид; в затратах остаются только положительные суммы. */
fun CalcInput.toSaved(calcId: Long): CalcSaved = CalcSaved(
    calcId = calcId,
    price = price,
    sale = sale,
    term = term,
    roiTarget = roiTarget,
    taxBase = taxBase,
    taxRate = taxRate,
    costs = buildJsonObject {
        // Zero and negative amounts are dropped, so an all-zero cost map is saved as an empty JSON
        // object.
        costs.filterValues { it > 0 }.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
    },
)
