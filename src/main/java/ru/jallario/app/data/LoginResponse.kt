package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ на вход. Флаги ok/need_totp/must_change_password читаются через FlexBool.
 */
@Serializable
data class LoginResponse(
    @Serializable(with = FlexBool::class) val ok: Boolean = false,
    @Serializable(with = FlexBool::class) @SerialName("need_totp") val needTotp: Boolean = false,
    @Serializable(with = FlexBool::class) @SerialName("must_change_password") val mustChangePassword: Boolean = false,
    val user: UserInfo? = null,
)
