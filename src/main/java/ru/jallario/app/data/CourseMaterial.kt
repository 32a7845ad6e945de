package ru.jallario.app.data

import kotlinx.serialization.Serializable

/** Материал курса. */
@Serializable
data class CourseMaterial(
    @Serializable(with = FlexLong::class) val id: Long = 0L,
    val module: String? = null,
    val title: String = "",
    val note: String? = null,
    val kind: String = "TEXT",
    @Serializable(with = FlexInt::class) val pages: Int = 0,
    val embed: String? = null,
    val html: String? = null,
)
