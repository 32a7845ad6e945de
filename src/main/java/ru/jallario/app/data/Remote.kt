package ru.jallario.app.data

/**
 * Состояние удалённой настройки для UI.
 *  - loading — идёт загрузка;
 *  - error — вид ошибки, если загрузка не удалась.
 */
data class Remote<T>(
    val data: T? = null,
    val loading: Boolean = false,
    val error: ErrKind? = null,
)
