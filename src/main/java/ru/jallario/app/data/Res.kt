/*
 * Call result that is either Ok with a value or Err with details.
 */
package ru.jallario.app.data

sealed interface Res<out T> {
    data class Ok<T>(val value: T) : Res<T>
    /**
     * Being Res<Nothing>, Err fits any Res<T>.
     */
    data class Err(val kind: ErrKind, val code: Int = 0, val error: String? = null, val captcha: Boolean = false) : Res<Nothing>
}
