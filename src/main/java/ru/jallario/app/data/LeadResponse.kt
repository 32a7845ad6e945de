package ru.jallario.app.data

import kotlinx.serialization.Serializable

/** Ответ серверной части после отправки заявки. */
@Serializable
data class LeadResponse(
    @Serializable(with = FlexBool::class)
    val ok: Boolean = false,
    val next: String? = null,
)
