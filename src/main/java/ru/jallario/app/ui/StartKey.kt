/*
 * Serializable, argument-free navigation key; every reference is the same single data object
 * instance.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable data object StartKey : NavKey
