package ru.jallario.app.ui

/** Запасной провайдер навигации: для неизвестного ключа экрана бросает исключение. */
private object UnknownScreen : (Any) -> Nothing {
    /**
     * Returns Nothing, so callers need no fallback value after calling it.
     */
    override fun invoke(key: Any): Nothing = error("Unknown screen $key")
}
