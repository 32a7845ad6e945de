/*
 * Serializable settings record with numeric fields and an optional from string.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to zero or null; numeric fields go through FlexDouble or FlexInt.
 */
@Serializable
data class PpSettings(
    @Serializable(FlexDouble::class) val start: Double = 0.0,
    @Serializable(FlexDouble::class) val step: Double = 0.0,
    @Serializable(FlexInt::class) val days: Int = 0,
    val from: String? = null,
    @Serializable(FlexDouble::class) val cutoff: Double = 0.0,
    @Serializable(FlexInt::class) val count: Int = 0,
)
