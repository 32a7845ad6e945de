/*
 * Wraps the demo call as a no-argument function value bound to one scope, repository and
 * container.
 */
package ru.jallario.app.ui

import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.AppContainer
import ru.jallario.app.data.ClubRepository

internal class LotsDemoAction(
    private val scope: CoroutineScope,
    private val repo: ClubRepository,
    private val container: AppContainer,
) : () -> Unit {
    /**
     * Each call forwards the same captured values to demo.
     */
    override fun invoke() = demo(scope, repo, container)
}
