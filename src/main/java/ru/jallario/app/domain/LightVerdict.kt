package ru.jallario.app.domain

/** Вердикт: цвет + машинная причина. */
data class LightVerdict(
    val reason: LightReason,
    /** Контекст для гейт-причин: дни до дедлайна (DUE_SOON/DUE_NO_CALC). */
    val daysLeft: Int = 0,
) {
    /**
     * Computed on each read, so the light always matches the reason.
     */
    val light: Light get() = reason.light
}
