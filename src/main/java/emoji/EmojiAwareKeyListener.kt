package emoji

import android.text.method.KeyListener

/** A key listener that hands every call on to [listener]. */
class EmojiAwareKeyListener(listener: KeyListener) : KeyListener by listener
