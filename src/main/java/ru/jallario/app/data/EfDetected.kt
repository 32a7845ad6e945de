package ru.jallario.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Все поля опциональны.
 */
@Serializable
data class EfDetected(
    @SerialName("cat_name") val catName: String? = null,
    val brand: String? = null,
    val model: String? = null,
    @Serializable(FlexInt::class) val year: Int = 0,
    @Serializable(FlexDouble::class) val area: Double = 0.0,
    @Serializable(FlexInt::class) val rooms: Int = 0,
    @SerialName("region_name") val regionName: String? = null,
)
