/*
 * Exposes the repository's lot-by-id lookup as a suspend function, returning its Res result
 * unchanged.
 */
package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.EfLot
import ru.jallario.app.data.Res

/** Карточка лота ЕФРСБ по id. */
internal class EfrsbLotCall(
    private val repo: ClubRepository,
) : suspend (Long) -> Res<EfLot> {
    override suspend fun invoke(id: Long): Res<EfLot> = repo.efrsbLot(id)
}
