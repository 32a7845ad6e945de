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
