package ru.jallario.app.domain

import java.time.LocalDate
import java.time.LocalDateTime
import ru.jallario.app.data.Lesson
import ru.jallario.app.data.Lot

/**
 * Сборка событий календаря по горизонту дней вперёд (по умолчанию 90):
 *  • допуск — окна тура, начинающиеся после сегодняшнего дня, с max-ценой;
 *  • дедлайн подачи — deadline;
 *  • осмотр — view_date (если не в прошлом);
 *  • пары учёбы — starts_at, отбрасываются если прошли или отменены.
 * Закрытые лоты (BID/WON/LOST/DROPPED) не дают дедлайнов и осмотров.
 * Итог отсортирован по времени, затем по виду события.
 */
object Agenda {

    fun build(
        lots: List<Lot>,
        lessons: List<Lesson>,
        full: Boolean,
        now: LocalDateTime,
        horizonDays: Long = 90,
    ): List<AgendaItem> {
        // The upper bound is exclusive and keeps the time of day of now. With a 90-day horizon, an
        // all-day event on the 90th day passes only if now is after midnight.
        val until = now.plusDays(horizonDays)
        val today = now.toLocalDate()
        val out = mutableListOf<AgendaItem>()

        for (lot in lots) {
            // Допуск: окна тура на горизонте.
            lot.pp?.takeIf { lot.status in WATCHED_PERIODS }?.let { pp ->
                val input = CalcInput.from(lot.calc)
                // Without a sale price the max price stays null rather than being computed from
                // zeros.
                val max = if (input.isFilled) Calc.compute(input, full).maxPrice else null
                for (period in PublicOffer.periods(pp, input, full, today)) {
                    val start = period.start ?: continue
                    // Windows starting today or earlier are dropped, so only later days are shown.
                    if (!start.isAfter(today) || !start.atStartOfDay().isBefore(until)) continue
                    out.add(
                        AgendaItem(
                            key = "pp-${lot.id}-${period.number}",
                            kind = AgendaKind.PERIOD,
                            at = start.atStartOfDay(),
                            allDay = true,
                            title = lot.title,
                            lotId = lot.id,
                            periodNumber = period.number,
                            price = period.price,
                            maxPrice = max,
                            pass = period.pass,
                            target = period.target,
                        ),
                    )
                }
            }

            // Дедлайн подачи.
            Times.parseLocal(lot.deadline)?.let { dl ->
                if (lot.status !in CLOSED && dl.isAfter(now) && dl.isBefore(until)) {
                    // A deadline equal to now counts as past and is skipped.
                    out.add(
                        AgendaItem(
                            key = "dl-${lot.id}",
                            kind = AgendaKind.DEADLINE,
                            at = dl,
                            allDay = false,
                            title = lot.title,
                            lotId = lot.id,
                        ),
                    )
                }
            }

            // Осмотр имущества.
            lot.viewDate?.let { vd ->
                runCatching { LocalDate.parse(vd.take(10)) }.getOrNull()?.let { d ->
                    if (lot.status !in CLOSED && !d.isBefore(today) && d.atStartOfDay().isBefore(until)) {
                        // The view date is read from its first 10 characters, and an unparseable
                        // value is skipped. Unlike a tour window, a view today is still shown.
                        out.add(
                            AgendaItem(
                                key = "vw-${lot.id}",
                                kind = AgendaKind.VIEW,
                                at = d.atStartOfDay(),
                                allDay = true,
                                title = lot.title,
                                lotId = lot.id,
                            ),
                        )
                    }
                }
            }
        }

        // Пары учёбы; время — МСК.
        for (lesson in lessons) {
            if (lesson.cancelled) continue
            val start = Times.parseIsoToMsk(lesson.startsAt) ?: continue
            // A lesson starting exactly at now counts as begun and is dropped.
            if (!start.isAfter(now) || !start.isBefore(until)) continue
            out.add(
                AgendaItem(
                    key = "ls-${lesson.id}",
                    kind = AgendaKind.LESSON,
                    at = start,
                    allDay = false,
                    title = lesson.title,
                    place = lesson.place,
                ),
            )
        }

        // At equal times, kinds follow their enum declaration order, so a window precedes a view
        // on the same midnight.
        return out.sortedWith(compareBy({ it.at }, { it.kind }))
    }
}

// Статусы лотов, для которых строятся окна тура.
internal val WATCHED_PERIODS = setOf("STUDY", "CALC", "APPROVED")

// Закрытые статусы: по ним не строятся дедлайны и осмотры.
internal val CLOSED = setOf("BID", "WON", "LOST", "DROPPED")
