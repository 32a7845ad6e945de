package ru.jallario.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ru.jallario.app.domain.ReminderSettings

/**
 * Хранилище настроек; один экземпляр DataStore на файл "jallario". The top-level delegate keeps
 * one DataStore per process, since DataStore refuses two active instances on the same file.
 */
internal val Context.store: DataStore<Preferences> by preferencesDataStore(name = "jallario")

/** Настройки приложения через Preferences DataStore. */
class Prefs(private val context: Context) {
    private object K {
        val started = booleanPreferencesKey("started")
        val demo = booleanPreferencesKey("demo")
        val notifAsked = booleanPreferencesKey("notif_asked")
        val remindPeriods = booleanPreferencesKey("remind_periods")
        val remindDeadlines = booleanPreferencesKey("remind_deadlines")
        val remindLessons = booleanPreferencesKey("remind_lessons")
        /**
         * The key strings are the stored names, and renaming one makes existing values unreadable.
         */
        val user = stringPreferencesKey("user") // закэшированный профиль (json UserInfo)
    }

    /** Флаг «started» (по умолчанию false). */
    val started: Flow<Boolean> = context.store.data.map { it[K.started] ?: false }
    /** Включён ли демо-режим. */
    suspend fun isDemo(): Boolean = context.store.data.first()[K.demo] ?: false
    /** Уже спрашивали разрешение на уведомления. */
    val notifAsked: Flow<Boolean> = context.store.data.map { it[K.notifAsked] ?: false }
    /** Какие типы напоминаний включены (по умолчанию все). */
    val reminders: Flow<ReminderSettings> = context.store.data.map {
        // Absent keys read as true, so every reminder type stays on until explicitly turned off.
        ReminderSettings(
            periods = it[K.remindPeriods] ?: true,
            deadlines = it[K.remindDeadlines] ?: true,
            lessons = it[K.remindLessons] ?: true,
        )
    }

    // These flags are only ever set to true here and are never cleared.
    suspend fun setStarted() = context.store.edit { it[K.started] = true }
    suspend fun setDemo(on: Boolean) = context.store.edit { it[K.demo] = on }
    suspend fun setNotifAsked() = context.store.edit { it[K.notifAsked] = true }

    // A single edit writes all three flags atomically, so readers of reminders never see a
    // half-updated set.
    suspend fun setReminders(s: ReminderSettings) = context.store.edit {
        it[K.remindPeriods] = s.periods
        it[K.remindDeadlines] = s.deadlines
        it[K.remindLessons] = s.lessons
    }

    /** Закэшированный профиль; null, если его нет или он не читается. */
    suspend fun cachedUser(): UserInfo? =
        context.store.data.first()[K.user]?.let { runCatching { appJson.decodeFromString(UserInfo.serializer(), it) }.getOrNull() }

    // Passing null removes the key, so cachedUser then returns null.
    suspend fun setCachedUser(user: UserInfo?) = context.store.edit {
        if (user == null) it.remove(K.user) else it[K.user] = appJson.encodeToString(UserInfo.serializer(), user)
    }
}
