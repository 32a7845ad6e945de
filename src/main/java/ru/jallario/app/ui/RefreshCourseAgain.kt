/*
 * Runs the repository's course refresh again, the same call refreshCourse makes.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

// повторное обновление данных курса.
suspend fun CoroutineScope.refreshCourseAgain(repo: ClubRepository) {
    repo.refreshCourse()
}
