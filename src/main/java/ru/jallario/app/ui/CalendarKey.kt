/*
 * A serializable NavKey singleton with no state, so every reference is the same key.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object CalendarKey : NavKey
