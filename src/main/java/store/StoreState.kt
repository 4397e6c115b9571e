/*
 * Models a store's cached value as sealed states ranked by version. Uninitialized and ReadFailure
 * both rank at -1, DataState carries the version it was read at, and FinalState uses Int.MAX_VALUE
 * so that no other state ranks above it.
 */
package store

import stream.ValueStream

/** The state of a store's cached value; a higher [version] is newer. */
sealed class StoreState(val version: Int)

/** Nothing has been read yet. */
object Uninitialized : StoreState(-1)

/** The value read, at its version. */
class DataState(val value: Any?, version: Int) : StoreState(version)

/** The last read failed with [error]. */
class ReadFailure(val error: Throwable) : StoreState(-1)

/** The store is closed for good because of [cause]. */
class FinalState(val cause: Throwable) : StoreState(Int.MAX_VALUE)

/** A store of one value that is read as a stream and changed by a transform. */
interface ValueStore {
    /**
     * The stream through which the store's value is read.
     */
    fun data(): ValueStream

    suspend fun updateData(transform: suspend (Any?) -> Any?): Any?
}
