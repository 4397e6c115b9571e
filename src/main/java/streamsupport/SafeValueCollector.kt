/*
 * Guards a collector so that an emit is refused after release() and from any coroutine context but
 * the given one; every other emit goes straight through.
 */
package streamsupport

import stream.ValueCollector
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

/** Hands values on to [collector] only from [context] and only until [release]. */
class SafeValueCollector(private val collector: ValueCollector, private val context: CoroutineContext) : ValueCollector {
    @Volatile
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Emit after the collect call ended" }
        // Compares the whole context, job included, so even a withContext switch to another
        // dispatcher fails this check.
        check(coroutineContext == context) { "Emit from another coroutine context than the collect call's" }
        collector.emit(value)
    }

    fun release() {
        // This flag is never cleared, so every later emit throws IllegalStateException.
        released = true
    }
}
