/*
 * Holds one saved calculation as a kotlinx-serializable record. Every property has a default, so
 * decoding JSON that lacks a key still succeeds and fills in that default.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Numeric fields decode through the FlexLong or FlexDouble serializers, while costs is kept as an
 * untyped JsonElement of any shape.
 */
@Serializable
data class CalcSaved(
    @Serializable(with = FlexLong::class) val calcId: Long = 0,
    @Serializable(with = FlexDouble::class) val price: Double = 0.0,
    @Serializable(with = FlexDouble::class) val sale: Double = 0.0,
    @Serializable(with = FlexDouble::class) val term: Double = 0.0,
    @Serializable(with = FlexDouble::class) val roiTarget: Double = 0.0,
    val taxBase: String? = null,
    @Serializable(with = FlexDouble::class) val taxRate: Double = 0.0,
    val costs: JsonElement? = null
)
