// Stand-in for the host's editable text of an input client, which no registry here serves.
package io.flutter.plugin.editing

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.View
import textinput.EditingState

/** The client's editable text, holding [state]'s text and composing range. */
class ListenableEditingState(state: EditingState?, view: View) : SpannableStringBuilder() {
    val listeners = ArrayList<TextInputPlugin>()

    init {
        if (state != null) setEditingState(state)
    }

    /** Replaces the text and the composing range with [state]'s. */
    fun setEditingState(state: EditingState) {
        clearSpans()
        // Unlike Flutter's class, this stub sets no selection and notifies no listeners when the
        // state is replaced.
        replace(0, length, state.text)
        if (state.composingEnd > state.composingStart)
            setSpan(UnderlineSpan(), state.composingStart, state.composingEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE or Spanned.SPAN_COMPOSING)
    }

    fun addListener(listener: TextInputPlugin) {
        listeners.add(listener)
    }

    fun removeListener(listener: TextInputPlugin) {
        listeners.remove(listener)
    }
}
