package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.Lot
import ru.jallario.app.data.SaveOutcome

/** Сохранение лота. */
suspend fun persistLot(repo: ClubRepository, lot: Lot): SaveOutcome = repo.saveLot(lot)
