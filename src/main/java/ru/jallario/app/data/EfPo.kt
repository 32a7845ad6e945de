/*
 * Serializable counts n and sold; missing fields decode as zero.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EfPo(
  @Serializable(with = FlexInt::class) val n: Int = 0,
  @Serializable(with = FlexInt::class) val sold: Int = 0
)
