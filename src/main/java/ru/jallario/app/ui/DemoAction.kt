/*
 * Packages the demo call, with its scope, repository and container, as a no-argument function
 * value.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.AppContainer
import ru.jallario.app.data.ClubRepository

internal class DemoAction(
    private val scope: CoroutineScope,
    private val repo: ClubRepository,
    private val container: AppContainer,
) : () -> Unit {
    /**
     * Every invocation reuses the three values captured at construction.
     */
    override fun invoke() = demo(scope, repo, container)
}
