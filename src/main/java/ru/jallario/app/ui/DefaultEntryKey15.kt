/*
 * Returns defaultContentKey(it) for any key passed to invoke.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.defaultContentKey

private object DefaultEntryKey15 : (Any) -> Any {
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
