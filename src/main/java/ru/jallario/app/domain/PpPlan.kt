/*
 * Immutable value holding ladder steps, current position, plan state and numeric bounds.
 */
package ru.jallario.app.domain

data class PpPlan(
    val steps: List<LadderStep>,
    val current: Int,
    val state: PlanState,
    val limit: Double,
    val goal: Int,
    val start: Double,
    val cutoff: Double,
)
