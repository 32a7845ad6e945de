/*
 * Reminder kinds with fixed priorities, from 0 for DEADLINE_1D to 4 for LESSON_1H.
 */
package ru.jallario.app.domain

enum class ReminderKind(val priority: Int) {
    DEADLINE_1D(0),
    PERIOD_TOMORROW(1),
    DEADLINE_3D(2),
    VIEW_1D(3),
    LESSON_1H(4),
}
