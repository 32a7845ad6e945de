package ru.jallario.app.domain

import java.time.ZoneId
import java.util.Locale

/**
 * A region ID rather than a fixed +03:00, so tzdb rules apply.
 */
val MSK: ZoneId = ZoneId.of("Europe/Moscow")

/** Локаль форматирования всего приложения (русские рубли, даты, месяцы). */
internal val RU: Locale = Locale.forLanguageTag("ru-RU")
