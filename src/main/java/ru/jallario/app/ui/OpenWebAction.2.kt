package ru.jallario.app.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.data.ClubRepository

/** Открыть сайт. */
private class OpenWebAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val repo: ClubRepository,
) : () -> Unit {
    /**
     * The scope is handed to openWeb, so work it launches belongs to the caller's scope.
     */
    override fun invoke() = openWeb(scope, context, repo)
}
