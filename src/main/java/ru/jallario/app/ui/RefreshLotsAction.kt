/*
 * Triggers a repository lot refresh, packaged as a file-private suspend function that takes a
 * coroutine scope.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

/** Обновление списка лотов. */
private class RefreshLotsAction(
    private val repo: ClubRepository,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.refreshLots()
    }
}
