package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

// Лента торгов; ключ без параметров.
@Serializable
data object FeedKey : NavKey
