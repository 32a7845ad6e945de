/*
 * Delegates every key unchanged to defaultContentKey and returns its result.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.defaultContentKey

private object DefaultEntryKey11 : (Any) -> Any {
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
