/*
 * Models a login attempt's result as one of three closed cases, so a `when` over them needs no
 * else branch.
 */
package ru.jallario.app.data

sealed interface LoginOutcome {
    data class Success(val mustChangePassword: Boolean) : LoginOutcome
    data object NeedTotp : LoginOutcome
    data class Failed(val error: String?, val kind: ErrKind, val captcha: Boolean) : LoginOutcome
}
