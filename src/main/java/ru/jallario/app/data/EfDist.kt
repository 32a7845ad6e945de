package ru.jallario.app.data

import kotlinx.serialization.Serializable

/** Распределение: числа могут быть null. */
@Serializable
data class EfDist(
    @Serializable(with = FlexDoubleOrNull::class) val median: Double? = null,
    @Serializable(with = FlexDoubleOrNull::class) val p25: Double? = null,
    @Serializable(with = FlexDoubleOrNull::class) val p75: Double? = null,
    @Serializable(with = FlexInt::class) val n: Int = 0,
)
