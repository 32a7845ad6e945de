package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.EfAnalogs
import ru.jallario.app.data.Lot
import ru.jallario.app.data.Res

/** Подбор ЕФРСБ-аналогов для лота. */
suspend fun loadEfrsbAnalogs(
    repo: ClubRepository, lot: Lot, scope: String, years: Int,
): Res<EfAnalogs> = repo.efrsbAnalogs(lot, scope, years)
