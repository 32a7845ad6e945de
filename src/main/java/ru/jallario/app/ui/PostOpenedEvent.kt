/*
 * Sends the post-opened event to analytics from within a coroutine scope.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.Analytics
import ru.jallario.app.Events

// analytics: открытие поста
suspend fun CoroutineScope.postOpenedEvent() {
    Analytics.event(Events.POST_OPENED)
}
