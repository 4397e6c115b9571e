// Stand-in for the host's text input plugin, which no registry here serves.
package io.flutter.plugin.editing

import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import textinput.EditingState
import textinput.InputConfig

/** The text input plugin of [view], using input method manager [imm]. */
class TextInputPlugin(val view: View, val imm: InputMethodManager) {
    var inputTarget = InputTarget(0, 0)
    var configuration: InputConfig? = null
    var editable = ListenableEditingState(null, view)
    var restartPending = false
    var clientRect: Rect? = null
    var lastState: EditingState? = null
    var inputLocked = false

    /** Ends the previous client. */
    fun endClient() {
        lastState = null
    }

    /** Applies the client's autofill to the view. */
    fun updateAutofill(config: InputConfig) {
        // Flutter's plugin also records each field's autofill settings and skips this below
        // Android API 26; this stub only sets the importance flag.
        view.importantForAutofill = if (config.autofill != null) View.IMPORTANT_FOR_AUTOFILL_YES else View.IMPORTANT_FOR_AUTOFILL_NO
    }
}

/** Input target of [type] for client [id]. */
class InputTarget(val type: Int, val id: Int)
