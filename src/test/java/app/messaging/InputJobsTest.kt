/*
 * Drives InstanceIdStore objects built around a TextInputPlugin and a HostView under Robolectric.
 * The tests cover switching input clients, the editable's screen bounds, input restarts driven by
 * composing text, emoji enabling, key listener wrapping and event sink updates. The shadow
 * InputMethodManager counts restartInput calls in a counter on the companion object, and that
 * counter outlives each test.
 */
package app.messaging

import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DialerKeyListener
import android.text.method.TextKeyListener
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import channel.EventOutput
import emoji.EmojiAwareKeyListener
import emojicore.EmojiRegistry
import host.HostView
import io.flutter.plugin.editing.TextInputPlugin
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import textinput.EditingState
import textinput.InputConfig

/**
 * Each test gets a new instance, so plugin and hostView are fresh, but EmojiRegistry and restarts
 * are shared by the whole process.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InputJobsTest.CountingInputMethodManager::class])
class InputJobsTest {
    /** Counts restartInput calls. */
    @Implements(InputMethodManager::class)
    class CountingInputMethodManager : ShadowInputMethodManager() {
        @Implementation
        override fun restartInput(view: View) {
            // Replaces the platform call and only counts it.
            restarts++
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val plugin = TextInputPlugin(EditText(context), context.getSystemService(InputMethodManager::class.java)!!)
    private val input = InstanceIdStore(plugin)
    /**
     * This starting text is what sinkGetsUpdatesWhileListening expects to receive.
     */
    private val hostView = HostView(context).apply { setText("hi :)") }
    private val emoji = InstanceIdStore(hostView, 0)

    @Test
    fun startInputSwitchesToTheNewClient() {
        val old = plugin.editable
        // The plugin is registered on the old editable so the test can check that the switch
        // removes it.
        old.addListener(plugin)
        val config = InputConfig(InputConfig.Autofill(EditingState("hello", 0, 0)))
        input.startInput(7, config)
        // Input target type 2, with the client id 7 that was passed in.
        assertEquals(listOf(2, 7), listOf(plugin.inputTarget.type, plugin.inputTarget.id))
        assertSame(config, plugin.configuration)
        assertNotSame(old, plugin.editable)
        assertEquals("hello", plugin.editable.toString())
        assertFalse(plugin in old.listeners)
        assertTrue(plugin in plugin.editable.listeners)
        // Switching clients leaves a restart pending and clears the client rect.
        assertTrue(plugin.restartPending)
        assertNull(plugin.clientRect)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun editableBoundsCoverTheTransformedArea() {
        val matrix = DoubleArray(16)
        // Sets indices 0, 5, 10 and 15, which is the identity diagonal.
        for (i in 0..15 step 5) matrix[i] = 1.0
        // These are the translation slots in the column-major layout.
        matrix[12] = 10.3
        matrix[13] = 5.0
        input.updateEditableBounds(39.9, 20.0, matrix)
        // (0, 0) and (39.9, 20) move to (10.3, 5) and (50.2, 25). Density 2 scales these to
        // 20.6..100.4 by 10..50, and the rect floors the low edges and ceils the high ones.
        assertEquals(Rect(20, 10, 101, 50), plugin.clientRect)
        matrix[12] = .0
        matrix[13] = .0
        // w becomes 2, which halves (40, 20) to (20, 10); density 2 brings it back to 40 by 20.
        matrix[15] = 2.0
        input.updateEditableBounds(40.0, 20.0, matrix)
        assertEquals(Rect(0, 0, 40, 20), plugin.clientRect)
    }

    @Test
    fun changedComposingTextRestartsInput() {
        // Reset here because every test shares restarts.
        restarts = 0
        input.updateEditingState(EditingState("xxabc", 2, 5))
        // Neither of the first two updates restarts input; this one keeps the composing slice,
        // "abc", that the previous update set.
        input.updateEditingState(EditingState("abc", 0, 3))
        assertEquals(0, restarts)
        assertEquals("abc", plugin.editable.toString())
        // The composing text changes to "abd", which gives one restart and clears the pending
        // flag.
        input.updateEditingState(EditingState("abd", 0, 3))
        assertEquals(1, restarts)
        assertFalse(plugin.restartPending)
        assertEquals("abd", plugin.editable.toString())
    }

    @Test
    fun setEnabledActsOnlyOnAChange() {
        // The registry singleton keeps callbacks from earlier test instances, so last() takes the
        // newest one.
        val callback = EmojiRegistry.get().initCallbacks.last()
        hostView.setSelection(1, 3)
        var sets = 0
        hostView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                sets++
            }
        })
        // Disabling removes the callback and leaves the text alone.
        emoji.setEnabled(false)
        assertFalse(callback in EmojiRegistry.get().initCallbacks)
        assertEquals(0, sets)
        emoji.setEnabled(true)
        // The first true sets the text once through processOnEnable; the repeated true is no
        // change.
        emoji.setEnabled(true)
        assertEquals(1, sets)
        // processOnEnable restores the selection it saved before setText.
        assertEquals(listOf(1, 3), listOf(hostView.selectionStart, hostView.selectionEnd))
    }

    @Test
    fun keyListenersAreWrappedOnce() {
        val digits = DialerKeyListener.getInstance()
        // A dialer listener comes back unwrapped.
        assertSame(digits, emoji.wrapKeyListener(digits))
        val wrapped = emoji.wrapKeyListener(TextKeyListener.getInstance())
        assertTrue(wrapped is EmojiAwareKeyListener)
        // A listener that is already wrapped is not wrapped again.
        assertSame(wrapped, emoji.wrapKeyListener(wrapped))
        assertNull(emoji.wrapKeyListener(null))
    }

    @Test
    fun sinkGetsUpdatesWhileListening() {
        val events = ArrayList<Any?>()
        emoji.onListen(null, object : EventOutput {
            override fun success(event: Any?) {
                events.add(event)
            }
        })
        // onListen pushes the current text once, and nothing else arrives before the cancel.
        emoji.onCancel()
        assertEquals(listOf("hi :)"), events)
    }

    companion object {
        /**
         * Shared by all instances; the shadow writes to it.
         */
        var restarts = 0
    }
}
