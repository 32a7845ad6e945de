/*
 * Serializable per-year figures, where absent integer fields decode as 0 and an absent median
 * decodes as null.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EfYear(
    @Serializable(with = FlexInt::class) val year: Int = 0,
    @Serializable(with = FlexInt::class) val deals: Int = 0,
    @Serializable(with = FlexInt::class) val sold: Int = 0,
    @Serializable(with = FlexInt::class) val ads: Int = 0,
    @Serializable(with = FlexLongOrNull::class) val median: Long? = null,
)
