package ru.jallario.app.data

import kotlinx.serialization.Serializable

// Модель лота с сайта.
@Serializable
data class SiteLot(
    val kind: String? = null,
    val title: String = "",
    val price: Double? = null,
    val market: Double? = null,
    val deadline: String? = null,
    val type: String? = null,
    val region: String? = null,
    val url: String? = null,
    val note: String? = null,
    val image: String? = null,
)
