/*
 * Serializable navigation key carrying a need string and an optional message.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Omitting message leaves it empty, so callers may pass only need.
 */
@Serializable
data class LeadKey(val need: String, val message: String = "") : NavKey
