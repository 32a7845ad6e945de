/*
 * Maps any key to defaultContentKey's result, with no other logic.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.defaultContentKey

private object DefaultEntryKey13 : (Any) -> Any {
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
