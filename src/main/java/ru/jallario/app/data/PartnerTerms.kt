/*
 * Holds partner program terms read from serialized data, mapping snake_case keys to fields and
 * reading each number through the FlexLong or FlexInt serializer.
 */
package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to zero, so a missing key decodes as 0 instead of causing a decoding error.
 */
@Serializable
data class PartnerTerms(
    @SerialName("rate_flow") @Serializable(with = FlexLong::class) val rateFlow: Long = 0L,
    @SerialName("rate_mentor") @Serializable(with = FlexLong::class) val rateMentor: Long = 0L,
    @SerialName("min_payout") @Serializable(with = FlexLong::class) val minPayout: Long = 0L,
    @SerialName("cookie_days") @Serializable(with = FlexInt::class) val cookieDays: Int = 0,
    @SerialName("bind_months") @Serializable(with = FlexInt::class) val bindMonths: Int = 0,
    @SerialName("hold_days") @Serializable(with = FlexInt::class) val holdDays: Int = 0
)
