/*
 * Serializable NavKey carrying a Long id; two keys are equal exactly when their ids match.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable internal data class MaterialKey(val id: Long) : NavKey
