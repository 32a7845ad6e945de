/*
 * Binds a back stack so a lot id and tab can be forwarded to openLot.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

internal class OpenLotAction(
    private val backStack: NavBackStack<NavKey>,
) : (Long, Int) -> Unit {
    override fun invoke(
        lotId: Long,
        tab: Int,
    ) = openLot(backStack, lotId, tab)
}
