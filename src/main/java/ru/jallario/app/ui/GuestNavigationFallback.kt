package ru.jallario.app.ui

/** Запасной вариант entryProvider гостевой навигации: неизвестный ключ экрана — ошибка. */
object GuestNavigationFallback : (Any?) -> Nothing {
    /**
     * Never returns: any key no earlier entry handles throws IllegalStateException, with the key
     * in the message.
     */
    override fun invoke(it: Any?): Nothing = error("Unknown screen $it")
}
