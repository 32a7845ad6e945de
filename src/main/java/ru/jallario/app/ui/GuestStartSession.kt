package ru.jallario.app.ui

import ru.jallario.app.AppContainer

/** Старт гостевой сессии: отмечает в prefs, что приложение запущено. */
internal suspend fun AppContainer.markGuestStarted() {
    // Only sets the started flag in prefs; it does not navigate or load anything.
    prefs.setStarted()
}
