package ru.jallario.app.data

import kotlinx.serialization.Serializable

/** Ответ со ссылкой (ok/url). */
@Serializable
data class WebLinkResponse(
    @Serializable(with = FlexBool::class) val ok: Boolean = false,
    val url: String = "",
)
