/*
 * Function object mapping each key through navigation3's defaultContentKey and returning the
 * result.
 */
package ru.jallario.app.ui

import androidx.navigation3.runtime.defaultContentKey

object MemberNavigationDefaultContentKey5 : (Any) -> Any {
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
