/*
 * Holds one course entry decoded with kotlinx.serialization; every property has a default, so a
 * key missing from the JSON decodes as 0, "", null, false or kind "TEXT".
 */
package ru.jallario.app.data

import kotlinx.serialization.Serializable

/**
 * id, pages, duration, opened and draft are decoded with the Flex serializers instead of the
 * built-in ones.
 */
@Serializable data class CourseItem(
    @Serializable(with = FlexLong::class) val id: Long = 0,
    val title: String = "",
    val note: String? = null,
    val kind: String = "TEXT",
    @Serializable(with = FlexInt::class) val pages: Int = 0,
    @Serializable(with = FlexInt::class) val duration: Int = 0,
    @Serializable(with = FlexBool::class) val opened: Boolean = false,
    @Serializable(with = FlexBool::class) val draft: Boolean = false,
)
