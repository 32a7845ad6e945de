/*
 * Saves the reminder settings given at construction to preferences, then refreshes all repository
 * data.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.AppContainer
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.domain.ReminderSettings

/** Сохранение настроек напоминаний и обновление всех данных. */
internal class SaveRemindersAction(
    private val container: AppContainer,
    private val settings: ReminderSettings,
    private val repo: ClubRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The settings are fixed when the action is built, so every later invoke saves those same
        // values again.
        container.prefs.setReminders(settings)
        repo.refreshAll()
    }
}
