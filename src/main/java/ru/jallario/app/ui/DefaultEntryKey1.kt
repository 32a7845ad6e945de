/*
 * Maps any navigation key to its Navigation 3 defaultContentKey.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.defaultContentKey

private object DefaultEntryKey1 : (Any) -> Any {
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
