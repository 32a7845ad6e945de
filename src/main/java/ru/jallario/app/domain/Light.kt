package ru.jallario.app.domain

/** Цвет светофора на карточке-заказе. */
enum class Light { RED, YELLOW, GREEN, GRAY }
