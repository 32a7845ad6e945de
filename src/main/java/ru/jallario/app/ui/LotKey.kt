/*
 * Serializable navigation key naming a lot by id plus a tab index.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Omitting tab gives 0, so LotKey(5) equals LotKey(5, 0).
 */
@Serializable
data class LotKey(val id: Long, val tab: Int = 0) : NavKey
