/*
 * Serializable record with nullable k, a name and integer n decoded through FlexInt; missing
 * fields take their defaults.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EfCount(
    val k: String? = null,
    val name: String = "",
    @Serializable(FlexInt::class) val n: Int = 0,
)
