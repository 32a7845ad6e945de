package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.SaveOutcome

/** Установка статуса лота. */
suspend fun setLotStatus(repo: ClubRepository, key: LotKey, status: String): SaveOutcome =
    repo.setStatus(key.id, status)
