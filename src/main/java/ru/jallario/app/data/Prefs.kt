package ru.jallario.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/** Хранилище настроек; один экземпляр DataStore на файл "jallario". */
internal val Context.store: DataStore<Preferences> by preferencesDataStore(name = "jallario")
