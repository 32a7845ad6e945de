package ru.jallario.app.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Есть ли в wallet запись с типом DEPOSIT */
fun Lot.hasDepositPaid(): Boolean {
    // A wallet that is null or not a JSON array counts as no deposit.
    val w = wallet as? JsonArray ?: return false
    // Entries that are not objects, or lack a primitive "type", are skipped; matching is exact and
    // case-sensitive.
    return w.any { (it as? JsonObject)?.get("type")?.let { t -> (t as? JsonPrimitive)?.content == "DEPOSIT" } == true }
}
