package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.Analytics

// analytics: открытие поста
suspend fun CoroutineScope.postOpenedEvent() {
    // Fixed event name with no post data, so all opens count alike.
    Analytics.event("post_opened")
}
