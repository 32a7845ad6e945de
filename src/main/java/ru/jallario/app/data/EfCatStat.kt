/*
 * Holds one named statistics record for kotlinx.serialization, reading the counts through FlexInt
 * and avgPrice and days through FlexLongOrNull, with the keys avg_price and days_n mapped to
 * camelCase properties.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object missing any key still decodes, leaving that count at
 * 0 or that Long field null.
 */
@Serializable
data class EfCatStat(
    val name: String = "",
    @Serializable(with = FlexInt::class) val n: Int = 0,
    @Serializable(with = FlexInt::class) val closed: Int = 0,
    @Serializable(with = FlexInt::class) val sold: Int = 0,
    @Serializable(with = FlexInt::class) val single: Int = 0,
    @SerialName("avg_price") @Serializable(with = FlexLongOrNull::class) val avgPrice: Long? = null,
    @Serializable(with = FlexInt::class) val priced: Int = 0,
    @Serializable(with = FlexLongOrNull::class) val days: Long? = null,
    @SerialName("days_n") @Serializable(with = FlexInt::class) val daysN: Int = 0,
)
