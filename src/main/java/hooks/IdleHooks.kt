/*
 * Declares the two callbacks an owner makes when it goes idle and when it is released.
 */
package hooks

/** Told when its owner goes idle or is released. */
interface IdleHooks {
    fun onIdle()

    fun onRelease()
}
