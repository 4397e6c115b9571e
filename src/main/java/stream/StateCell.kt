package stream

import streamsupport.Tokens
import java.util.concurrent.atomic.AtomicReference

/** Holds one value, with Tokens.NULL standing for null, and changes it by compare and set. */
class StateCell(initial: Any?) {
    private val state = AtomicReference(initial ?: Tokens.NULL)

    fun value(): Any? = state.get().takeIf { it !== Tokens.NULL }

    /** Puts [update] in place only while the held value is [expected]; says whether it did. */
    fun updateState(expected: Any?, update: Any?): Boolean = state.compareAndSet(expected, update)
}

/** Takes the values of a stream. */
interface ValueCollector {
    suspend fun emit(value: Any?)
}

/** A stream of values handed to a collector. */
interface ValueStream {
    suspend fun collect(q: ValueCollector)
}
