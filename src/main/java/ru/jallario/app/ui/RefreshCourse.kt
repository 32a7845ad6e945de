/*
 * Asks the repository to refresh course data and returns once that call completes.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

// обновление данных курса.
suspend fun CoroutineScope.refreshCourse(repo: ClubRepository) {
    repo.refreshCourse()
}
