package ru.jallario.app.domain

/** ПП-план. BEFORE/ON/AFTER — до/во время/после ступеней плана. */
enum class PlanState { BEFORE, ON, AFTER }
