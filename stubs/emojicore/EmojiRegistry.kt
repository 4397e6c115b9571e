// Stand-in for the emoji engine, which no registry here serves.
package emojicore

import java.util.concurrent.locks.ReentrantReadWriteLock

/** The emoji engine; with no font to load, it reports loaded. */
class EmojiRegistry private constructor() {
    val initLock = ReentrantReadWriteLock()
    val initCallbacks = ArrayList<Any?>()

    fun loadState(): Int = LOAD_STATE_LOADED

    companion object {
        const val LOAD_STATE_LOADED = 1
        private val instance = EmojiRegistry()

        @JvmStatic
        fun get(): EmojiRegistry = instance
    }
}
