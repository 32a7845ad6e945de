/*
 * Runs the repository's ticket refresh again, the same call refreshTickets makes.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

// повторное обновление билетов.
suspend fun CoroutineScope.refreshTicketsAgain(repo: ClubRepository) {
    repo.refreshTickets()
}
