/*
 * Suspending function object that, when invoked with a scope, calls refreshAll on the held
 * repository and suspends until that call returns.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

private class MemberNavigationPermissionRefresh(private val repo: ClubRepository) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repo.refreshAll()
    }
}
