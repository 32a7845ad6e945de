/*
 * Asks the repository to refresh tickets and returns once that call completes.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

// обновление билетов.
suspend fun CoroutineScope.refreshTickets(repo: ClubRepository) {
    repo.refreshTickets()
}
