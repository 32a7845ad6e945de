/*
 * Function object returning the one metadata map it holds for any key given.
 */
package ru.jallario.app.ui

class MemberNavigationMetadata26(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(it: Any): Map<String, Any> = metadata
}
