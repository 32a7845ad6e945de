/*
 * Runs the repository's partner refresh again, the same call refreshPartner makes.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

// повторное обновление данных партнёра.
suspend fun CoroutineScope.refreshPartnerAgain(repo: ClubRepository) {
    repo.refreshPartner()
}
