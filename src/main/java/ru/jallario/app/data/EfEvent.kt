package ru.jallario.app.data

import kotlinx.serialization.Serializable

/** Событие торгов; флаги, номер и цена читаются гибкими сериализаторами. */
@Serializable
data class EfEvent(
    val kind: String? = null,
    val type: String = "",
    @Serializable(with = FlexBool::class) val cancelled: Boolean = false,
    val at: String? = null,
    @Serializable(with = FlexString::class) val no: String = "",
    val state: String? = null,
    val status: String? = null,
    @Serializable(with = FlexLongOrNull::class) val price: Long? = null,
    // Победитель; null, если его нет.
    val winner: String? = null,
    // Флаг «Мне интересно».
    @Serializable(with = FlexBool::class) val interested: Boolean = false,
    val diff: List<EfDiff> = emptyList(),
)
