/*
 * Asks the repository to refresh partner data and returns once that call completes.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

// обновление данных партнёра.
suspend fun CoroutineScope.refreshPartner(repo: ClubRepository) {
    repo.refreshPartner()
}
