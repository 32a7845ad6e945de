/*
 * Logs a calc-change event, then saves the input under the id of the lot bound at construction.
 */
package ru.jallario.app.ui

import ru.jallario.app.Analytics
import ru.jallario.app.Events
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.SaveOutcome
import ru.jallario.app.domain.CalcInput

/** Аналитика изменения расчёта и его сохранение для лота [key]. */
internal class SaveCalcAction(
    private val repo: ClubRepository,
    private val key: LotKey,
) : suspend (CalcInput) -> SaveOutcome {
    override suspend fun invoke(input: CalcInput): SaveOutcome {
        // The event is logged before saving, so it fires whatever outcome the save returns.
        Analytics.event(Events.CALC_CHANGED)
        return repo.saveCalc(key.id, input)
    }
}
