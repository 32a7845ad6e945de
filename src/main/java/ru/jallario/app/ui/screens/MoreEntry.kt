package ru.jallario.app.ui.screens

/** Пункт списка «Ещё». */
data class MoreEntry(
    val title: Int,
    val sub: Int,
    val icon: Int,
    val onClick: () -> Unit
)
