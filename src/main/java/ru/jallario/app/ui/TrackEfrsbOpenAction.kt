/*
 * Logs a screen analytics event with the tab parameter set to efrsb, as a suspend function that
 * takes a scope.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.Analytics
import ru.jallario.app.Events

/** Аналитика «вкладка ЕФРСБ открыта». */
internal class TrackEfrsbOpenAction : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Analytics.event(Events.SCREEN, mapOf("tab" to "efrsb"))
    }
}
