package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

// Навигационный ключ дашборда.
@Serializable
data object DashKey : NavKey
