package ru.jallario.app.data

import kotlinx.serialization.json.JsonObject

/**
 * Шаги выхода: сервер уведомляем только для живой сессии, локальное состояние
 * чистим всегда, после чего переходим в Guest и очищаем повестку.
 */
internal suspend fun ClubRepository.logoutSteps(wasLive: Boolean) {
    if (wasLive) {
        api.post("/api/v1/logout", JsonObject(emptyMap()), OkResponse.serializer())
    }
    // Local state is cleared whether or not the session was live, and Guest is set only
    // afterwards.
    clearLocal()

    _auth.value = Auth.Guest
    onAgendaChanged(emptyList(), emptyList(), false)
}
