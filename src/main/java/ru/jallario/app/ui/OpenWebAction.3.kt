package ru.jallario.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

/**
 * Zero-argument callback; each invoke runs openWeb with the captured scope, context, repo.
 */
class OpenWebAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val repo: ClubRepository,
) : () -> Unit {
    override fun invoke() = openWeb(scope, context, repo)
}
