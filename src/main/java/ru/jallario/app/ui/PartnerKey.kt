/*
 * Serializable singleton NavKey; every PartnerKey instance is equal, so it identifies one
 * destination.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable internal data object PartnerKey : NavKey
