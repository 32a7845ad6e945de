package ru.jallario.app.domain

// Готовность лота: сколько пунктов выполнено и чего не хватает.
data class Readiness(
    val done: Int,
    val all: Int,
    val missing: List<ReadyItem>,
    val fields: List<MissingField>,
)
