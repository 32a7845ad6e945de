/*
 * Serializable page of EfLotBrief items plus total and page counts, each defaulting when absent
 * from input.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EfLotsPage(
    val items: List<EfLotBrief> = emptyList(),
    @Serializable(with = FlexInt::class) val total: Int = 0,
    @Serializable(with = FlexInt::class) val page: Int = 0,
)
