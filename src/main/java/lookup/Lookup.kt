/*
 * Declares key lookup, and a map-backed table that tells a key mapped to null, which gives null,
 * from a missing key, which gives the fallback.
 */
package lookup

/** Finds a value by key. */
interface Lookup {
    fun lookup(key: String): Any?
}

/** A table of [values] by key. */
class KeyValueTable(private val values: Map<String, Any?>) {
    /** The key's value, or [fallback] when it has none. */
    fun get(key: String, fallback: Any?): Any? = if (values.containsKey(key)) values[key] else fallback
}
