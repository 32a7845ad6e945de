/*
 * Groups one deal's values into an immutable data class; every field except the Int id is a
 * String.
 */
package ru.jallario.app.ui.screens

data class Deal(
    val id: Int,
    val title: String,
    val route: String,
    val start: String,
    val buy: String,
    val costsLabel: String,
    val costs: String,
    val sell: String,
    val profit: String,
    val roi: String,
    val story: String,
)
