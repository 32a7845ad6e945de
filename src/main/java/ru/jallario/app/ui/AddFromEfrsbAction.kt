/*
 * Copies an EfLot through the repository and returns the repository's pair unchanged, logging
 * analytics as a side effect.
 */
package ru.jallario.app.ui

import ru.jallario.app.Analytics
import ru.jallario.app.Events
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.EfLot
import ru.jallario.app.data.SaveOutcome

/** Добавление лота из ЕФРСБ в «Мои лоты» + аналитика при успешном сохранении. */
internal class AddFromEfrsbAction(
    private val repo: ClubRepository,
) : suspend (EfLot) -> Pair<SaveOutcome, Long?> {
    override suspend fun invoke(card: EfLot): Pair<SaveOutcome, Long?> =
        repo.addFromEfrsb(card).also {
            // Only a SAVED outcome fires the event, so other outcomes stay unlogged.
            if (it.first == SaveOutcome.SAVED) {
                Analytics.event(Events.EFRSB_TO_LOT)
            }
        }
}
