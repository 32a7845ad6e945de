/*
 * Ignores the key and returns the same stored metadata map each call.
 */
package ru.jallario.app.ui

private class EntryMetadata12(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(key: Any) = metadata
}
