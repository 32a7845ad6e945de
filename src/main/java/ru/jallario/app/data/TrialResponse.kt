package ru.jallario.app.data

import kotlinx.serialization.Serializable

/** Ответ о пробном периоде. */
@Serializable
data class TrialResponse(
    @Serializable(with = FlexBool::class) val ok: Boolean = false,
    val email: String? = null,
    val password: String? = null,
    val until: String? = null,
)
