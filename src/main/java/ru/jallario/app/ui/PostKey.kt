/*
 * Serializable navigation key carrying a Long id; two keys with the same id compare equal.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data class PostKey(val id: Long) : NavKey
