/*
 * A single-method supplier; because it is a fun interface, a lambda can implement it.
 */
package provider

/** Gives the Context, handed in by the caller. */
fun interface ContextSource {
    fun get(): Any
}
