package ru.jallario.app.ui.components

/** Семантический тон значения. */
enum class Tone { ACCENT, GREEN, RED, WARN, NEUTRAL }
