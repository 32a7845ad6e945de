/*
 * Wraps toShowcase as a no-argument function object: the scope, back stack and container are fixed
 * at construction, and each invoke hands them to toShowcase.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.AppContainer

internal class RegisterToShowcaseAction(
    private val scope: CoroutineScope,
    private val backStack: NavBackStack<NavKey>,
    private val container: AppContainer,
) : () -> Unit {
    /**
     * Behaves exactly like ToShowcaseAction.
     */
    override fun invoke() = toShowcase(scope, backStack, container)
}
