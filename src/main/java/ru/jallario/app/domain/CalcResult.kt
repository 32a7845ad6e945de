/*
 * Bundles one calculation's figures, from costs to maximum price, with a pass flag.
 */
package ru.jallario.app.domain

data class CalcResult(
    val costs: Double,
    val invested: Double,
    val tax: Double,
    val profit: Double,
    val roi: Double,
    val annual: Double,
    val maxPrice: Double,
    val pass: Boolean,
)
