package ru.jallario.app.ui

import ru.jallario.app.AppContainer

/** Отмечает, что запрос разрешения на уведомления уже показан. */
suspend fun markNotifAsked(container: AppContainer) { container.prefs.setNotifAsked() }
