/*
 * Adapts the repository's paged lot search to a two-argument suspend function.
 */
package ru.jallario.app.ui

import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.EfLotsPage
import ru.jallario.app.data.EfQuery
import ru.jallario.app.data.Res

/** Список лотов ЕФРСБ по фильтру/странице. */
internal class EfrsbLotsCall(
    private val repo: ClubRepository,
) : suspend (EfQuery, Int) -> Res<EfLotsPage> {
    /**
     * The query and page are forwarded as given, with no range check on the page number here.
     */
    override suspend fun invoke(
        query: EfQuery,
        page: Int,
    ): Res<EfLotsPage> = repo.efrsbLots(query, page)
}
