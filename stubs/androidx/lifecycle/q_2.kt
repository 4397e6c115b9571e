// Stand-ins for lifecycle types that the lifecycle package served here does not have.
package androidx.lifecycle

/** A lifecycle owner. */
interface q_2

/** Observes a view's lifecycle owner. */
interface x_2 {
    fun s(lifecycleOwner: Any?)
}
