/*
 * Holds one flat record decoded with kotlinx.serialization, where several fields go through custom
 * serializers and the rest are plain nullable strings.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a key still decodes, leaving that field as 0,
 * false, an empty string or null.
 */
@Serializable
data class EfLotBrief(
    @Serializable(with = FlexLong::class) val id: Long = 0L,
    val cat: String? = null,
    val kind: String? = null,
    @Serializable(with = FlexBool::class) val po: Boolean = false,
    @Serializable(with = FlexInt::class) val steps: Int = 0,
    val res: String? = null,
    @Serializable(with = FlexString::class) val d: String = "",
    @Serializable(with = FlexLongOrNull::class) val p: Long? = null,
    @Serializable(with = FlexLongOrNull::class) val dep: Long? = null,
    @Serializable(with = FlexDoubleOrNull::class) val depp: Double? = null,
    val pl: String? = null,
    val at: String? = null,
    val dt: String? = null,
    @Serializable(with = FlexBool::class) val bp: Boolean = false,
    val bn: String? = null,
    val rn: String? = null
)
