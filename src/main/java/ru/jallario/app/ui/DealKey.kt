package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Детальная карточка сделки по её id. */
@Serializable
data class DealKey(val id: Int) : NavKey
