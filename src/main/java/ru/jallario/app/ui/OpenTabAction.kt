package ru.jallario.app.ui

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

/**
 * Binds a back stack so each selected Tab goes on to openTab.
 */
internal class OpenTabAction(
    private val backStack: NavBackStack<NavKey>,
) : (Tab) -> Unit {
    override fun invoke(tab: Tab) = openTab(backStack, tab)
}
