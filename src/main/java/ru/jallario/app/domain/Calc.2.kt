package ru.jallario.app.domain

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import ru.jallario.app.data.CalcSaved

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
