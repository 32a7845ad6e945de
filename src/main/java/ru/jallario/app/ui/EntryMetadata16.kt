/*
 * Every invoke returns the one constructor-supplied metadata map; key unused.
 */
package ru.jallario.app.ui

private class EntryMetadata16(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(key: Any) = metadata
}
