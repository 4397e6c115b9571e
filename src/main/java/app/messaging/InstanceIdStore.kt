/*
 * Holds one untyped delegate and plays many unrelated callback and adapter roles; each method
 * casts the delegate to the type its role needs, so calling a method on an instance built for
 * another role throws ClassCastException. The Context constructor opens a private preferences file
 * and clears it when a no-backup marker is newly created while entries already exist. The other
 * constructors pick the delegate from a role number or take it directly. Methods then forward to
 * that delegate: merging child track groups, driving a text input plugin, updating a
 * version-ordered state cell, releasing a latch on task completion, and passing through codec,
 * store and renderer calls.
 */
package app.messaging

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Rect
import android.media.MediaCodec
import android.os.Bundle
import android.text.method.KeyListener
import android.text.method.NumberKeyListener
import android.util.Log

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import cache.SizedCache

import channel.EventOutput
import channel.EventStreamHandler

import codec.BufferQueue

import com.google.android.gms.location.LocationAvailability

import crypto.CryptoData

import emoji.EmojiAwareKeyListener
import emoji.EmojiWatcher

import emojicore.EmojiRegistry

import events.SinkForwarder

import fragment.ModalFragment

import hooks.IdleHooks

import host.HostView

import inject.InstanceSource

import locating.RequestChecks
import locating.RequestEntry

import lookup.KeyValueTable
import lookup.Lookup

import merge.BoundsAccumulator
import merge.ChildPeriod
import merge.MergingPeriod

import provider.ContextSource

import remote.RemoteCall
import remote.ResultHandler

import render.RendererHolder
import render.RendererListener

import request.ServiceRequest

import schema.EventSchema

import service.Parcels
import service.ResultBinder
import service.ServiceClient
import service.ServiceStub

import source.LoaderCallback
import source.SequencedLoader
import source.TrackGroupList

import store.DataState
import store.FinalState
import store.ReadFailure
import store.StoreState
import store.Uninitialized
import store.ValueStore

import stream.StateCell
import stream.ValueCollector
import stream.ValueStream

import streamsupport.SafeValueCollector
import streamsupport.Tokens

import tasks.CanceledListener
import tasks.CompletionSource
import tasks.FailureListener
import tasks.SuccessListener

import textinput.EditingState
import textinput.InputConfig

import track.TrackConstants
import track.TrackSet

import util.Checks

import widget.InputHelper

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.coroutineContext

/**
 * Wraps a single delegate object; which of the implemented roles applies depends on the
 * constructor that created the instance.
 */
class InstanceIdStore : LoaderCallback, ValueStream, BufferQueue, ResultHandler, RemoteCall,
    ValueStore, Lookup, EventStreamHandler, InstanceSource, Observer<Any?>, RendererListener, IdleHooks,
    SuccessListener, FailureListener, CanceledListener {

    /**
     * Set once by whichever constructor ran; no method reassigns it, and each assumes the concrete
     * type of its own role.
     */
    private val delegate: Any?

    constructor(context: Context) {
        // Opened before the marker check, so the wipe below acts on this same preferences object.
        delegate = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // The marker sits in the no-backup directory, so restored preferences can exist without
        // it; that combination is what leads to the clear.
        val marker = File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup")
        if (!marker.exists()) {
            try {
                // Only the call that actually creates the file goes on; if the file appeared
                // first, createNewFile returns false and nothing is cleared.
                if (marker.createNewFile()) {
                    val empty = synchronized(this) {
                        (delegate as SharedPreferences).all.isEmpty()
                    }
                    // A fresh install has no entries, so clearing runs only when data exists
                    // without the marker.
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        // commit writes synchronously, so the cleared state is stored before the
                        // constructor returns.
                        synchronized(this) {
                            (delegate as SharedPreferences).edit().clear().commit()
                        }
                    }
                }
            } catch (e: IOException) {
                // The IO failure is only logged when debug logging is enabled for the tag.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG))
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
            }
        }
    }

    /**
     * Unlisted role numbers fall back to an AtomicInteger at 0; for example role 27 gives a
     * SizedCache built with 21, and role 29 a latch released by a single countDown.
     */
    constructor(role: Int) {
        delegate = when (role) {
            // Starts Uninitialized, a state that updateIfNewer replaces with whatever state
            // arrives first.
            5 -> StateCell(Uninitialized)
            24 -> ArrayList<Any?>()
            27 -> SizedCache(21)
            29 -> CountDownLatch(1)
            else -> AtomicInteger(0)
        }
    }

    /**
     * Role 21 wraps the view in an InputHelper; any other role nests an instance built with role
     * 21, the shape setEnabled, onListen and onCancel expect, since they reach the helper through
     * one extra delegate level.
     */
    constructor(view: HostView, role: Int) {
        delegate = when (role) {
            21 -> InputHelper(view)
            else -> InstanceIdStore(view, 21)
        }
    }

    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    /**
     * Stored for collect, which runs this block against a wrapped collector.
     */
    constructor(block: suspend (ValueCollector) -> Unit) {
        delegate = block
    }

    /**
     * Returns the shared default from TrackConstants on every read, independent of the delegate.
     */
    val uuid: UUID
        get() = TrackConstants.DEFAULT_UUID

    val mVersion: Int
        get() = 1

    /** Called once a child period is prepared; merges all track groups when none are pending. */
    fun finishBuild() {
        val period = delegate as MergingPeriod
        // Each call decrements pendingCount, so with three children the first two calls return
        // here and only the third merges.
        if (--period.pendingCount > 0)
            return
        // First pass sizes the array: children with 2 and 3 groups give a total of 5.
        var total = 0
        for (element in period.children) {
            element.ensurePrepared()
            total += element.trackGroups.length
        }
        val groups = arrayOfNulls<TrackSet>(total)
        var index = 0
        // Second pass copies in child order, so index runs 0 to 1 for the first child and 2 to 4
        // for the second.
        for (element in period.children) {
            element.ensurePrepared()
            val groupCount: Int = element.trackGroups.length
            var groupIndex = 0
            while (groupIndex < groupCount) {
                element.ensurePrepared()
                groups[index] = element.trackGroups.get(groupIndex)
                groupIndex++
                index++
            }
        }
        period.trackGroups = TrackGroupList(groups)
        // The callback runs only after trackGroups is set, so it can read the merged list.
        period.callback.onPrepared(period)
    }

    fun onEvent(event: SessionEvent) {
    }

    fun startInput(
        clientId: Int,
        config: InputConfig
    ) {
        val plugin = delegate as io.flutter.plugin.editing.TextInputPlugin
        // The current client is ended before any field is replaced.
        plugin.endClient()
        plugin.configuration = config
        plugin.inputTarget = io.flutter.plugin.editing.InputTarget(2, clientId)
        // The listener moves from the old editable to the new one, so the plugin is attached to
        // one editable at a time.
        plugin.editable.removeListener(plugin)
        // Built from the autofill edit state when autofill is present, otherwise from null.
        plugin.editable = io.flutter.plugin.editing.ListenableEditingState(
            config.autofill?.editState,
            plugin.view
        )
        plugin.updateAutofill(config)
        // With restartPending set, the next updateEditingState restarts input without comparing
        // composing text.
        plugin.restartPending = true
        if (plugin.inputTarget.type == 3) {
            plugin.inputLocked = false
        }
        // Cleared so bounds from the previous client are not reused; updateEditableBounds sets it
        // again.
        plugin.clientRect = null
        plugin.editable.addListener(plugin)
    }

    fun updateEditableBounds(width: Double, height: Double, matrix: DoubleArray) {
        val plugin = delegate as io.flutter.plugin.editing.TextInputPlugin
        val bounds = DoubleArray(4)
        // The matrix is read column-major: 12 and 13 are the x and y translation and 15 the w
        // term; the flag is passed to the accumulator along with the matrix.
        val affine = matrix[3] == .0 && matrix[7] == .0 && matrix[15] == 1.0

        // bounds holds [minX, maxX, minY, maxY]. It is seeded with the translated origin,
        // divided by w, before the other corners widen it.
        bounds[0] = matrix[12] / matrix[15]
        bounds[1] = bounds[0]
        bounds[2] = matrix[13] / matrix[15]
        bounds[3] = bounds[2]

        // Grows bounds to cover the transformed corners of the editable area.
        val accumulator = BoundsAccumulator()
        accumulator.affine = affine
        accumulator.matrix = matrix
        accumulator.bounds = bounds
        // The origin corner already seeded bounds, so only the other three corners are added.
        accumulator.include(width, .0)
        accumulator.include(width, height)
        accumulator.include(.0, height)

        // Bounds are in logical pixels; density scales them to device pixels.
        val density: Float = plugin.view.context.resources.displayMetrics.density

        // Left and top truncate while right and bottom round up, so for non-negative values the
        // rect covers the scaled bounds: 10.4 to 20.2 at density 2 gives 20 to 41.
        plugin.clientRect = Rect(
            (bounds[0] * density.toDouble()).toInt(),
            (bounds[2] * density.toDouble()).toInt(),
            Math.ceil(bounds[1] * density.toDouble()).toInt(),
            Math.ceil(bounds[3] * density.toDouble()).toInt(),
        )
    }

    fun updateEditingState(newEditableState: EditingState) {
        val plugin = delegate as io.flutter.plugin.editing.TextInputPlugin
        // A restart is needed when the previously composed text does not match the new one.
        if (!plugin.restartPending) {
            // Compares only the composing region of the last state with that of the new state,
            // each read at its own start.
            val last: EditingState? = plugin.lastState
            if (last != null) {
                val start = last.composingStart
                if (start >= 0) {
                    val end = last.composingEnd
                    if (end > start) {
                        val length = end - start
                        val newStart = newEditableState.composingStart
                        var changed = true
                        // Different lengths leave changed true; equal lengths are compared char by
                        // char, so old text ab at 3..5 and new ab at 0..2 count as unchanged.
                        if (length == newEditableState.composingEnd - newStart) {
                            var index = 0
                            while (true) {
                                if (index >= length) {
                                    changed = false
                                    break
                                }
                                if (last.text[index + start] != newEditableState.text[index + newStart]) {
                                    break
                                }
                                index++
                            }
                        }
                        // Only reached when the old state had a non-empty composing range;
                        // otherwise restartPending stays false.
                        plugin.restartPending = changed
                    }
                }
            }
        }
        // Stored before the editable update, so the next call compares against this state.
        plugin.lastState = newEditableState
        plugin.editable.setEditingState(newEditableState)
        if (plugin.restartPending) {
            // The restart runs after the editable holds the new state, and the flag is then
            // cleared so each pending restart happens once.
            plugin.imm.restartInput(plugin.view)
            plugin.restartPending = false
        }
    }

    fun setEnabled(enabled: Boolean) {
        // Reaches the helper through the nested instance built by the two-argument constructor.
        val helper = (delegate as InstanceIdStore).delegate as InputHelper
        val watcher = helper.emojiWatcher
        // Nothing happens when the requested state equals the current one.
        if (watcher.enabled != enabled) {
            if (watcher.initCallback != null) {
                val registry = EmojiRegistry.get()
                val emojiInitCallback = watcher.initCallback

                Checks.checkNotNull(emojiInitCallback, "initCallback cannot be null")
                val stateLock = registry.initLock
                // Removal happens under the registry's write lock and unlocks in finally even if
                // removal throws.
                stateLock.writeLock().lock()
                try {
                    // A pending init callback is removed on every flip, whether enabling or
                    // disabling.
                    registry.initCallbacks.remove(emojiInitCallback)
                } finally {
                    stateLock.writeLock().unlock()
                }
            }

            watcher.enabled = enabled
            if (enabled) {
                // Only enabling reprocesses the text, using the registry's current load state.
                EmojiWatcher.processOnEnable(watcher.editText, EmojiRegistry.get().loadState())
            }
        }
    }

    /** Replaces the cached state with [newState] unless the cached one is final or newer. */
    fun updateIfNewer(newState: StoreState) {
        val cell = delegate as StateCell
        var current: Any?
        var next: Any?
        do {
            // Retry loop: read, compute, then write only if the cell still holds what was read;
            // otherwise repeat with the fresh value.
            current = cell.value()
            val currentState = current as StoreState?
            next = when (currentState) {
                is ReadFailure -> newState
                // Failures and Uninitialized are always replaced; data is replaced only by a
                // strictly higher version, so version 3 over 3 keeps the current; a final state
                // never changes.
                Uninitialized -> newState
                is DataState -> if (newState.version > currentState.version) newState else currentState
                is FinalState -> currentState
                else -> throw NoWhenBranchMatchedException()
            }
            // Null values are swapped for Tokens.NULL before updateState, on both the expected and
            // the new side.
            if (current == null) {
                current = Tokens.NULL
            }
            if (next == null) {
                next = Tokens.NULL
            }
        } while (!cell.updateState(current, next))
    }

    override fun accept(t1: Any?, t2: Any?) {
        // The completion source comes in as t2 and is handed to the result binder written into the
        // parcel.
        val source = t2 as CompletionSource?
        val client: com.google.android.gms.common.internal.BaseGmsClient = t1 as ServiceClient
        val request = delegate as ServiceRequest?
        val proxy = client.getService() as ServiceStub

        // Parcel order is request, result binder, then a null string; the data is sent with code
        // 63.
        val data = proxy.obtainData()
        Parcels.writeParcelable(data, request)
        data.writeStrongBinder(ResultBinder(0, source))
        data.writeString(null)
        proxy.transact(data, 63)
    }

    /**
     * Offset is fixed at 0 here, as in queueInputBuffer.
     */
    override fun queueSecureInputBuffer(index: Int, cryptoInfo: CryptoData, presentationTimeUs: Long, flags: Int) {
        (delegate as MediaCodec).queueSecureInputBuffer(
            index, 0, cryptoInfo.frameworkInfo,
            presentationTimeUs, flags
        )
    }

    override suspend fun updateData(transform: suspend (Any?) -> Any?): Any? {
        // Passes through to the wrapped store, with transform wrapped in a new suspend lambda.
        return (delegate as ValueStore).updateData { transform(it) }
    }

    override fun setParameters(params: Bundle) {
        (delegate as MediaCodec).setParameters(params)
    }

    override fun onContinueLoadingRequested(loader: SequencedLoader) {
        val period = delegate as MergingPeriod
        // Reports the merging period itself, not the child loader that asked.
        period.callback.onContinueLoadingRequested(period)
    }

    override fun queueInputBuffer(
        index: Int,
        size: Int,
        presentationTimeUs: Long,
        flags: Int
    ) {
        (delegate as MediaCodec).queueInputBuffer(index, 0, size, presentationTimeUs, flags)
    }

    /**
     * Clears the holder's renderer; onRendererAttached sets it again.
     */
    override fun onRendererDetached() {
        (delegate as RendererHolder).renderer = null
    }

    override fun flush() {
    }

    override fun onIdle() {
    }

    override fun get(): Any {
        // Builds a new EventSchema on each call from the context source's current context.
        val context = (delegate as ContextSource).get() as Context
        return EventSchema(EventSchema.SCHEMA_VERSION, context, "com.google.android.datatransport.events")
    }

    /**
     * Cancel, success and failure all count down the same latch, so a latch of count 1 opens on
     * whichever outcome comes first.
     */
    override fun onCanceled() {
        (delegate as CountDownLatch).countDown()
    }

    override fun onSuccess(result: Any?) {
        (delegate as CountDownLatch).countDown()
    }

    override fun onResult(result: Any?) {
        val entry = result as RequestEntry
        val availability = delegate as LocationAvailability
        // Status and request checks run while holding the entry's lock.
        synchronized(entry) {
            val available = availability.status < 1000
            // Error 3 goes to the owner only when status is 1000 or more and the request fails
            // RequestChecks; a status below 1000 counts as available.
            if (!available && !RequestChecks.isValid(entry.request)) {
                val errorCallback = entry.owner.errorCallback
                if (errorCallback != null) {
                    errorCallback.onError(3)
                }
            }
        }
    }

    override fun onRelease() {
    }

    override fun lookup(key: String): Any? {
        // Missing keys return the null default.
        return (delegate as KeyValueTable).get(key, null)
    }

    override fun onRendererAttached(renderer: io.flutter.embedding.engine.renderer.FlutterRenderer) {
        (delegate as RendererHolder).renderer = renderer
    }

    override fun onListen(arguments: Any?, sink: EventOutput) {
        // A new forwarder is made per listen; dispatchUpdate follows the listener change here and
        // in onCancel.
        val forwarder = SinkForwarder(16, sink)
        val helper = (delegate as InstanceIdStore).delegate as InputHelper
        helper.eventListener = forwarder
        helper.dispatchUpdate()
    }

    override fun onCancel() {
        val helper = (delegate as InstanceIdStore).delegate as InputHelper
        helper.eventListener = null
        helper.dispatchUpdate()
    }

    override fun data(): ValueStream {
        return (delegate as ValueStore).data()
    }

    override fun onFailure(e: Exception) {
        (delegate as CountDownLatch).countDown()
    }

    override suspend fun collect(collector: ValueCollector) {
        // The block sees only the wrapper, which is released in finally even when the block throws
        // or is cancelled.
        val wrapper = SafeValueCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (delegate as suspend (ValueCollector) -> Unit).invoke(wrapper)
        } finally {
            wrapper.release()
        }
    }

    override fun onChanged(value: Any?) {
        val viewLifecycleOwner = value as LifecycleOwner?
        val fragment = delegate as ModalFragment
        // The view is attached only when a lifecycle owner exists and the fragment shows a dialog;
        // a missing view then throws.
        if (viewLifecycleOwner != null && fragment.showsDialog) {
            val view = fragment.view ?: throw IllegalStateException(
                "Fragment " + fragment
                        + " did not return a View from onCreateView() or this was called before onCreateView()."
            )
            // With no dialog, nothing is set.
            fragment.dialog?.setContentView(view)
        }
    }

    override fun shutdown() {
    }

    override fun start() {
    }

    fun onEventCleared(event: SessionEvent?) {}

    fun session(): Session? {
        return null
    }

    fun currentState(): StoreState? {
        return (delegate as StateCell).value() as StoreState?
    }

    fun handle(): Handle {
        return delegate as Handle
    }

    fun snapshot(): List<Any?> {
        val list = delegate as ArrayList<*>
        // An empty list returns the shared empty list without locking.
        if (list.isEmpty()) {
            return Collections.emptyList()
        }
        // A copy is taken under the list's own lock, so callers do not see later changes.
        synchronized(list) {
            return ArrayList<Any?>(list)
        }
    }

    fun wrapKeyListener(keyListener: KeyListener?): KeyListener? {
        // Number listeners and already wrapped listeners come back unchanged, so wrapping twice
        // does not nest; null stays null.
        if (keyListener is NumberKeyListener) {
            return keyListener
        } else if (keyListener is EmojiAwareKeyListener) {
            return keyListener
        } else {
            return keyListener?.let { EmojiAwareKeyListener(it) }
        }
    }

    companion object {
        @JvmStatic
        fun isDialChar(code: Int): Boolean {
            // Accepts codes 48 to 57, the ASCII digits, plus the pound and star keys.
            return (code in 48..57) || code == '#'.code || code == '*'.code
        }

        @JvmStatic
        fun tokenKey(backend: String, str: String): String {
            // For example backend b and str s give b|T|s|*.
            return "$backend|T|$str|*"
        }
    }
}
