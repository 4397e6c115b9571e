/*
 * Ties a HostView to an EmojiWatcher built at construction, and to an optional forwarder that gets
 * the view's text as a string.
 */
package widget

import emoji.EmojiWatcher
import events.SinkForwarder
import host.HostView

/** Serves [view]: watches it for emoji and sends its text to a listener. */
class InputHelper(private val view: HostView) {
    /**
     * Building it adds its init callback to the registry's shared list.
     */
    val emojiWatcher = EmojiWatcher(view)
    var eventListener: SinkForwarder? = null

    /** Sends the view's current text to the listener, if there is one. */
    fun dispatchUpdate() {
        // With no listener set, the update is dropped.
        eventListener?.success(view.text.toString())
    }
}
