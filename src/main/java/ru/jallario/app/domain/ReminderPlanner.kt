package ru.jallario.app.domain

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Раскладка будильников по расписанию: не больше трёх уведомлений в день.
 * Из одного дня забираем три самых приоритетных.
 */
object ReminderPlanner {

    private val PERIOD_REMIND_AT = LocalTime.of(10, 0) // «за день до» — в 10:00
    const val DAILY_LIMIT = 3

    fun plan(
        agenda: List<AgendaItem>,
        settings: ReminderSettings,
        now: LocalDateTime,
        horizonDays: Long = 14,
    ): List<Reminder> {
        // Window end is exclusive; reminders at exactly now are dropped.
        val horizonEnd = now.plusDays(horizonDays)
        val raw = mutableListOf<Reminder>()

        for (item in agenda) {
            when (item.kind) {
                AgendaKind.PERIOD -> if (settings.periods) {
                    // Always 10:00 the day before, whatever the item's time.
                    val day = item.at.toLocalDate().minusDays(1)
                    raw.add(Reminder(item.key + "-1d", day.atTime(PERIOD_REMIND_AT), ReminderKind.PERIOD_TOMORROW, item))
                }
                AgendaKind.DEADLINE -> if (settings.deadlines) {
                    // Keeps the item's time: a deadline at 18:00 warns at 18:00 three days and one
                    // day ahead.
                    raw.add(Reminder(item.key + "-3d", item.at.minusDays(3), ReminderKind.DEADLINE_3D, item))
                    raw.add(Reminder(item.key + "-1d", item.at.minusDays(1), ReminderKind.DEADLINE_1D, item))
                }
                // Shows follow the deadlines switch.
                AgendaKind.VIEW -> if (settings.deadlines) {
                    // За день до показа.
                    val day = item.at.toLocalDate().minusDays(1)
                    raw.add(Reminder(item.key + "-1d", day.atTime(PERIOD_REMIND_AT), ReminderKind.VIEW_1D, item))
                }
                AgendaKind.LESSON -> if (settings.lessons) {
                    raw.add(Reminder(item.key + "-1h", item.at.minusHours(1), ReminderKind.LESSON_1H, item))
                }
            }
        }

        // Только те, что строго между now и концом горизонта.
        val inWindow = raw.filter { it.fireAt.isAfter(now) && it.fireAt.isBefore(horizonEnd) }

        // К каждому дню — не больше DAILY_LIMIT самых приоритетных.
        val byDay = inWindow.groupBy { it.fireAt.toLocalDate() }
        // Lower priority value wins, earlier fireAt breaks ties; extras beyond three per day are
        // dropped.
        val picked = byDay.values.flatMap { dayList ->
            dayList.sortedWith(compareBy({ it.kind.priority }, { it.fireAt })).take(DAILY_LIMIT)
        }
        // Day groups keep first-seen order, hence the final sort.
        return picked.sortedBy { it.fireAt }
    }

    /** День срабатывания напоминания. */
    fun dayOf(r: Reminder): LocalDate = r.fireAt.toLocalDate()
}
