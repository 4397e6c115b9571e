/*
 * Holds one value in a volatile field, storing null as the Tokens.NULL marker, and offers a
 * synchronized compare-and-set.
 */
package stream

import streamsupport.Tokens

/** Holds one value, with Tokens.NULL standing for null, and changes it only from an expected value. */
class StateCell(initial: Any?) {
    @Volatile
    private var state: Any? = initial ?: Tokens.NULL

    /**
     * Turns the marker back into null, so callers never see Tokens.NULL.
     */
    fun value(): Any? = state.takeIf { it !== Tokens.NULL }

    /** Puts [update] in place only while the held value equals [expected]; says whether it did. */
    @Synchronized
    fun updateState(expected: Any?, update: Any?): Boolean {
        // Compares with equals rather than identity. Because a held null is stored as the marker,
        // an expected value of null never matches it.
        if (state != expected)
            return false
        // The write happens under the lock, and the volatile field lets value() read it without
        // locking.
        state = update
        return true
    }
}

/** Takes the values of a stream. */
interface ValueCollector {
    suspend fun emit(value: Any?)
}

/** A stream of values handed to a collector. */
interface ValueStream {
    suspend fun collect(collector: ValueCollector)
}
