// Stand-in for the lifecycle observer, which the lifecycle package served here does not have.
package androidx.lifecycle

/** Observes a value, here a view's lifecycle owner. */
interface Observer<T> {
    fun onChanged(value: T)
}
