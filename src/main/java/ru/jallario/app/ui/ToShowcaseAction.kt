/*
 * Bundles a scope, back stack and container into a no-argument function that calls toShowcase with
 * them.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey
import kotlinx.coroutines.CoroutineScope
import ru.jallario.app.AppContainer

internal class ToShowcaseAction(
    private val scope: CoroutineScope,
    private val backStack: NavBackStack<NavKey>,
    private val container: AppContainer,
) : () -> Unit {
    /**
     * The same captured values are reused on every invocation.
     */
    override fun invoke() = toShowcase(scope, backStack, container)
}
