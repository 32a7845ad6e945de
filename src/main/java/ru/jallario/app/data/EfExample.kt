/*
 * Holds one record that kotlinx.serialization decodes; every property has a default, so input
 * missing any key still decodes, and some properties use the custom Flex serializers.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * A missing key yields its default; price, start and days stay null rather than zero when absent.
 */
@Serializable
data class EfExample(
    @Serializable(with = FlexString::class)
    val d: String = "",

    @Serializable(with = FlexInt::class)
    val year: Int = 0,

    @Serializable(with = FlexDouble::class)
    val area: Double = 0.0,

    val rn: String? = null,
    val at: String? = null,
    val k: String? = null,
    val state: String? = null,

    @Serializable(with = FlexBool::class)
    val single: Boolean = false,

    @Serializable(with = FlexLongOrNull::class)
    val price: Long? = null,

    @Serializable(with = FlexLongOrNull::class)
    val start: Long? = null,

    @Serializable(with = FlexLongOrNull::class)
    val days: Long? = null
)
