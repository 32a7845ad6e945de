/*
 * Returns the map given at construction, whatever key is passed.
 */
package ru.jallario.app.ui

private class EntryMetadata14(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(key: Any) = metadata
}
