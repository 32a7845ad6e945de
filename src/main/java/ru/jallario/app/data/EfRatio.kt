/*
 * Serializable record of name, r and n; missing fields take empty or zero defaults.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EfRatio(
  val name: String = "",
  @Serializable(with = FlexDouble::class) val r: Double = 0.0,
  @Serializable(with = FlexInt::class) val n: Int = 0
)
