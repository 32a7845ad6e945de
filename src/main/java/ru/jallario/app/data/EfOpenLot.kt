/*
 * Serializable record of one open lot, where absent fields fall back to defaults and most are read
 * through Flex serializers.
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

@Serializable
data class EfOpenLot(
    @Serializable(with = FlexLong::class)
    val id: Long = 0L,
    @Serializable(with = FlexLongOrNull::class)
    val p: Long? = null,
    @Serializable(with = FlexString::class)
    val d: String = "",
    @Serializable(with = FlexBool::class)
    val po: Boolean = false,
    val at: String? = null,
    val rn: String? = null,
)
