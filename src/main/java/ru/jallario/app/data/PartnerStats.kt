package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сводная статистика партнёра. */
@Serializable
data class PartnerStats(
    @Serializable(with = FlexInt::class) val clicks7: Int = 0,
    @Serializable(with = FlexInt::class) val clicks30: Int = 0,
    @Serializable(with = FlexInt::class) val leads: Int = 0,
    @Serializable(with = FlexInt::class) val paid: Int = 0,
    @Serializable(with = FlexLong::class) @SerialName("HOLD") val hold: Long = 0,
    @Serializable(with = FlexLong::class) @SerialName("READY") val ready: Long = 0,
    @Serializable(with = FlexLong::class) @SerialName("PAID") val paidOut: Long = 0,
)
