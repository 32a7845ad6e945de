package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Строка выплаты партнёру. `paid_on` — nullable.
@Serializable
data class PartnerPayout(
    val period: String? = null,
    @Serializable(with = FlexLong::class)
    @SerialName("amount_kop") val amountKop: Long = 0L,
    val status: String? = null,
    @SerialName("paid_on") val paidOn: String? = null,
)
