/*
 * Content-key function that hands any key straight to defaultContentKey.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.defaultContentKey

object GuestEntryContentKey2 : (Any) -> Any {
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
