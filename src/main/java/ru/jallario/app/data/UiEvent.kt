package ru.jallario.app.data

/** События уровня UI. */
enum class UiEvent { SESSION_EXPIRED }
