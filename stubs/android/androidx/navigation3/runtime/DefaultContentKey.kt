// Stand-in: navigation3's own defaultContentKey is `internal` in every served runtime, while the
// app's ui/*ContentKey*.kt files import it. This is the library's default content key, made callable.
package androidx.navigation3.runtime

/** The content key navigation3 gives an entry by default: the key's text and its class. */
fun defaultContentKey(key: Any): Any = key.toString() to key::class
