package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Aggregate counters, each read leniently through [FlexInt]; an absent counter is 0.
 */
@Serializable
data class EfTotals(
    @Serializable(with = FlexInt::class) val lots: Int = 0,
    @Serializable(with = FlexInt::class) val auctions: Int = 0,
    @Serializable(with = FlexInt::class) val open: Int = 0,
    @Serializable(with = FlexInt::class) val po: Int = 0,
    @Serializable(with = FlexInt::class) val steps: Int = 0,
    @Serializable(with = FlexInt::class) @SerialName("with_result") val withResult: Int = 0,
    @Serializable(with = FlexInt::class) val sold: Int = 0,
)
