/*
 * Returns the constructor's metadata map for every key, ignoring the key.
 */
package ru.jallario.app.ui

private class EntryMetadata10(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(key: Any) = metadata
}
