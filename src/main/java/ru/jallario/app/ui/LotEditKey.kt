/*
 * Serializable navigation key carrying a lot id.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Callers may omit id, which then defaults to 0L.
 */
@Serializable
data class LotEditKey(val id: Long = 0L) : NavKey
