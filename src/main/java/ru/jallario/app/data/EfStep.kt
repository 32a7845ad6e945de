package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * One numbered step with its `from`/`to` bounds and price. Number and price are read leniently
 * through [FlexInt] and [FlexLong].
 */
@Serializable
data class EfStep(
    @Serializable(with = FlexInt::class) val n: Int = 0,
    val from: String? = null,
    val to: String? = null,
    @Serializable(with = FlexLong::class) val price: Long = 0,
)
