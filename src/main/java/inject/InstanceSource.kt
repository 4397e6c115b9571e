/*
 * Declares a no-argument supplier whose result is never null.
 */
package inject

/** Gives an instance. */
interface InstanceSource {
    fun get(): Any
}
