package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Детальная карточка лота ЕФРСБ по его id, как [DealKey]. */
@Serializable
data class EfrsbLotKey(val id: Long) : NavKey
