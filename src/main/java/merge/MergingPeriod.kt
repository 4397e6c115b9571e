/*
 * Models a period made of child periods, with a count of children still to prepare and the merged
 * track groups, which stay unset until assigned. ChildPeriod.ensurePrepared throws
 * IllegalStateException while that child's own track groups are unset.
 */
package merge

import source.SequencedLoader
import source.TrackGroupList

/** A period made of [children], prepared once every child is. */
class MergingPeriod(val callback: Callback, vararg val children: ChildPeriod) {
    /**
     * Starts at the number of children, so two children give 2.
     */
    var pendingCount = children.size
    lateinit var trackGroups: TrackGroupList

    /** The owner's callback, handed in by the caller. */
    interface Callback {
        fun onPrepared(period: MergingPeriod)

        fun onContinueLoadingRequested(period: MergingPeriod)
    }
}

/** One child period; its source sets [trackGroups] once it is prepared. */
class ChildPeriod : SequencedLoader {
    lateinit var trackGroups: TrackGroupList

    fun ensurePrepared() {
        check(::trackGroups.isInitialized) { "Child period not prepared" }
    }
}
