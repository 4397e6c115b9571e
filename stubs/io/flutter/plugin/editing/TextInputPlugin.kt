// Stand-in for the host's text input plugin, which no registry here serves.
package io.flutter.plugin.editing

import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import textinput.EditingState
import textinput.InputConfig

/** The text input plugin of view [a], using input method manager [b]. */
class TextInputPlugin(val a: View, val b: InputMethodManager) {
    var e = InputTarget(0, 0)
    var f: InputConfig? = null
    var h = ListenableEditingState(null, a)
    var i = false
    var m: Rect? = null
    var o: EditingState? = null
    var p = false

    /** Ends the previous client. */
    fun d() {
        o = null
    }

    /** Applies the client's autofill to the view. */
    fun e(client: InputConfig) {
        a.importantForAutofill = if (client.autofill != null) View.IMPORTANT_FOR_AUTOFILL_YES else View.IMPORTANT_FOR_AUTOFILL_NO
    }
}

/** Input target of type [a] for client id [b]. */
class InputTarget(val a: Int, val b: Int)
