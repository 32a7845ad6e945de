package ru.jallario.app.domain

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.jallario.app.data.CalcSaved

class CalcTest {
    // costs, tax, profit, roi, annual, maxPrice, pass (1/0)
    private fun nums(r: CalcResult) =
        doubleArrayOf(r.costs, r.tax, r.profit, r.roi, r.annual, r.maxPrice, if (r.pass) 1.0 else 0.0)

    private fun check(expected: DoubleArray, r: CalcResult) = assertArrayEquals(expected, nums(r), 1e-6)

    // ETP_FEE is basic, UTILITY counts only in the full mode.
    private val income = CalcInput(price = 500.0, sale = 1000.0, costs = mapOf("ETP_FEE" to 60.0, "UTILITY" to 40.0),
        taxBase = CalcInput.TAX_INCOME, taxRate = 6.0, roiTarget = 20.0, term = 6.0)

    @Test
    fun incomeBaseTaxesTheSaleAndCountsOnlyAvailableCosts() {
        // invested 560, tax 0.06·1000, profit 380, annual 12·roi/6, max (1000 − 60 − 1.2·60) / 1.2
        check(doubleArrayOf(60.0, 60.0, 380.0, 380.0 / 560, 2 * 380.0 / 560, 868.0 / 1.2, 1.0), Calc.compute(income, false))
        // full: costs 100, max (1000 − 60 − 120) / 1.2 = 683.33, where ROI is exactly the target
        val full = Calc.compute(income, true)
        assertEquals(820.0 / 1.2, full.maxPrice, 1e-6)
        assertEquals(0.2, Calc.compute(income, true, price = full.maxPrice).roi, 1e-6)
    }

    @Test
    fun profitBaseTaxesOnlyAGainAndItsMaxPriceMeetsTheTarget() {
        val input = CalcInput(price = 700.0, sale = 1000.0, costs = mapOf("DUTY" to 100.0),
            taxBase = CalcInput.TAX_PROFIT, taxRate = 20.0, roiTarget = 25.0, term = 0.0)
        // invested 800, tax 0.2·200, profit 160, roi 0.2 < 0.25, term 0 → 1 month;
        // k = 0.25 / 0.8 = 0.3125, max = (1000 − 1.3125·100) / 1.3125
        val r = Calc.compute(input, false)
        check(doubleArrayOf(100.0, 40.0, 160.0, 0.2, 2.4, 868.75 / 1.3125, 0.0), r)
        assertEquals(0.25, Calc.compute(input, false, price = r.maxPrice).roi, 1e-6)
        // a loss is not taxed: invested 1300, profit −300
        val loss = Calc.compute(input, false, price = 1200.0)
        assertArrayEquals(doubleArrayOf(0.0, -300.0), doubleArrayOf(loss.tax, loss.profit), 1e-6)
        // rate ≥ 100%: k is the target itself → max = (1000 − 1.25·100) / 1.25
        assertEquals(700.0, Calc.compute(input.copy(taxRate = 100.0), false).maxPrice, 1e-6)
    }

    @Test
    fun savedInputWithUnknownBaseIsProfitAndNothingInvestedNeverPasses() {
        val saved = CalcSaved(sale = 100.0, taxBase = "ESHN", taxRate = 50.0,
            costs = buildJsonObject { put("DUTY", JsonPrimitive("10")); put("REPAIR", JsonPrimitive("n/a")) })
        // PROFIT: tax 0.5·(100 − 10) = 45 (INCOME would give 50)
        assertEquals(45.0, Calc.compute(CalcInput.from(saved), false).tax, 1e-6)
        // nothing invested: roi 0 and no pass even with a zero target
        check(doubleArrayOf(0.0, 0.0, 100.0, 0.0, 0.0, 100.0, 0.0), Calc.compute(CalcInput(sale = 100.0), false))
    }

    @Test
    fun stressDropsTheSaleBy15PercentAndAddsTwoMonths() {
        // sale 850, tax 51, invested 560, profit 239; term 6 → 8 months, 0 → 1 + 2 = 3
        check(doubleArrayOf(60.0, 51.0, 239.0, 239.0 / 560, 1.5 * 239.0 / 560, 727.0 / 1.2, 1.0), Stress.of(income, false))
        assertEquals(4 * 239.0 / 560, Stress.of(income.copy(term = 0.0), false).annual, 1e-6)
    }
}
