/*
 * Re-runs emoji processing on an EditText once the emoji registry reports loaded, by setting its
 * text again and then restoring the selection. Constructing a watcher adds initCallback to the
 * registry's shared list, and it stays there until something removes it.
 */
package emoji

import android.widget.EditText
import emojicore.EmojiRegistry

/** Watches [editText] for emoji while [enabled]; registers [initCallback] for the end of loading. */
class EmojiWatcher(val editText: EditText) {
    var enabled = true
    var initCallback: Runnable? = Runnable { processOnEnable(editText, EmojiRegistry.get().loadState()) }

    init {
        EmojiRegistry.get().initCallbacks.add(initCallback)
    }

    companion object {
        /** Once the registry has loaded, sets the text anew, selection kept, so its watchers process it again. */
        @JvmStatic
        fun processOnEnable(editText: EditText, loadState: Int) {
            // Any other load state leaves the text untouched.
            if (loadState == EmojiRegistry.LOAD_STATE_LOADED) {
                // The selection is read before setText, which can move the cursor, and put back
                // afterwards, so a selection of 1..3 stays 1..3.
                val start = editText.selectionStart
                val end = editText.selectionEnd
                editText.setText(editText.text)
                editText.setSelection(start, end)
            }
        }
    }
}
