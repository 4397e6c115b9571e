/*
 * Declares a marker type for sequenced loaders, a callback for their continue-loading requests,
 * and a fixed-size list of track groups whose entries may be null.
 */
package source

import track.TrackSet

/** Something that loads in sequence and may ask to continue loading. */
interface SequencedLoader

/** Told when a loader wants to continue loading. */
interface LoaderCallback {
    fun onContinueLoadingRequested(loader: SequencedLoader)
}

/** An ordered list of track groups. */
class TrackGroupList(private val groups: Array<TrackSet?>) {
    val length: Int
        get() = groups.size

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 until length.
     */
    fun get(index: Int): TrackSet? = groups[index]
}
