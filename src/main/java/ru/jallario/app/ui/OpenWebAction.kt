package ru.jallario.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

// открытие веба.
fun openWebAction(
    scope: CoroutineScope,
    context: Context,
    repo: ClubRepository
): () -> Unit = {
    openWeb(scope, context, repo)
}

/**
 * Открыть сайт. Zero-argument callback; each invoke runs openWeb with the captured scope,
 * context, repo. The scope is handed to openWeb, so work it launches belongs to the caller's scope.
 */
class OpenWebAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val repo: ClubRepository,
) : () -> Unit {
    override fun invoke() = openWeb(scope, context, repo)
}
