/*
 * Exposes the repository's overview request as a no-argument suspend function that returns its Res
 * result unchanged.
 */
package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.EfOverview
import ru.jallario.app.data.Res

/** Обзор ЕФРСБ. */
internal class EfrsbOverviewCall(
    private val repo: ClubRepository,
) : suspend () -> Res<EfOverview> {
    override suspend fun invoke(): Res<EfOverview> = repo.efrsbOverview()
}
