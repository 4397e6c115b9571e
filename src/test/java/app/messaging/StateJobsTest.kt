/*
 * Checks InstanceIdStore objects built from many kinds of argument, each acting as a different
 * helper. They serve as a state cache, a store delegate, a guarded stream, a merging period
 * callback, a codec queue, a renderer listener, a remote service call, a task listener, a location
 * result handler, a database source, a lookup, a fragment observer, a list snapshot and a
 * preference cleanup. Each test asserts only the effects it can observe on its argument or on the
 * recorders kept here.
 */
package app.messaging

import android.app.Dialog
import android.content.Context
import android.database.DatabaseUtils
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.view.View
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.location.LocationAvailability
import crypto.CryptoData
import fragment.ModalFragment
import io.flutter.embedding.engine.renderer.FlutterRenderer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import locating.RequestEntry
import lookup.KeyValueTable
import merge.ChildPeriod
import merge.MergingPeriod
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import provider.ContextSource
import render.RendererHolder
import request.ServiceRequest
import schema.EventSchema
import service.ResultBinder
import service.ServiceClient
import service.ServiceStub
import source.TrackGroupList
import store.DataState
import store.FinalState
import store.ReadFailure
import store.ValueStore
import stream.ValueCollector
import stream.ValueStream
import tasks.CompletionSource
import track.TrackSet
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch

/**
 * JUnit makes a new instance for each test, so prepared, continued and seen start empty every
 * time.
 */
@RunWith(RobolectricTestRunner::class)
class StateJobsTest {
    private val prepared = ArrayList<MergingPeriod>()
    private val continued = ArrayList<MergingPeriod>()
    private val callback = object : MergingPeriod.Callback {
        override fun onPrepared(period: MergingPeriod) {
            prepared.add(period)
        }

        override fun onContinueLoadingRequested(period: MergingPeriod) {
            continued.add(period)
        }
    }

    private val seen = ArrayList<Any?>()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a child that is already prepared, with the given number of groups, so ensurePrepared
     * passes.
     */
    private fun child(groups: Int) = ChildPeriod().apply { trackGroups = TrackGroupList(Array(groups) { TrackSet() }) }

    /**
     * Lists every group by index so the merged order can be compared.
     */
    private fun TrackGroupList.all() = (0 until length).map { get(it) }

    /** Calls an in-process service that records what it reads and answers with [status]. */
    private fun call(status: Int): CompletionSource {
        // On a local Binder, transact calls onTransact on the calling thread, so the whole
        // exchange ends before accept returns.
        val service = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                // Throws unless the token that ServiceStub.obtainData wrote is "service".
                data.enforceInterface("service")
                // Records the transaction code, then an int and a string from the request.
                seen.addAll(listOf(code, data.readInt(), data.readString()))
                val binder = data.readStrongBinder()
                // Records whether the caller's binder is a ResultBinder, then a further string.
                seen.addAll(listOf(binder is ResultBinder, data.readString()))
                val answer = Parcel.obtain()
                answer.writeInt(status)
                answer.writeString("token")
                // Answers by calling into the ResultBinder, which reads the status and then
                // "token" and completes the source.
                binder.transact(1, answer, null, 0)
                answer.recycle()
                // Writes the no-exception header that ServiceStub.transact reads back.
                reply!!.writeNoException()
                return true
            }
        }
        val source = CompletionSource()
        // The store built from the request sends it through the client, with source as the place
        // its result goes.
        InstanceIdStore(ServiceRequest("request")).accept(ServiceClient(ServiceStub(service, "service")), source)
        return source
    }

    @Test
    fun updateIfNewerKeepsTheNewestState() {
        val cache = InstanceIdStore(5)
        val older = DataState("a", 1)
        val newer = DataState("b", 2)
        cache.updateIfNewer(older)
        assertSame(older, cache.currentState())
        cache.updateIfNewer(newer)
        // Version 1 arriving after version 2 is ignored.
        cache.updateIfNewer(older)
        assertSame(newer, cache.currentState())

        val failed = InstanceIdStore(5)
        failed.updateIfNewer(ReadFailure(Exception()))
        // ReadFailure ranks at -1, so the version 1 data replaces it.
        failed.updateIfNewer(older)
        assertSame(older, failed.currentState())
        val final = FinalState(Exception())
        failed.updateIfNewer(final)
        // FinalState ranks at Int.MAX_VALUE, so even version 2 cannot replace it.
        failed.updateIfNewer(newer)
        assertSame(final, failed.currentState())
    }

    @Test
    fun storeCallsReachTheStoreHandedIn() {
        val stream = object : ValueStream {
            override suspend fun collect(collector: ValueCollector) {}
        }
        val store = InstanceIdStore(object : ValueStore {
            override fun data() = stream

            // Applies the transform to 1, so adding one gives 2.
            override suspend fun updateData(transform: suspend (Any?) -> Any?) = transform(1)
        })
        assertEquals(2, runBlocking { store.updateData { (it as Int) + 1 } })
        assertSame(stream, store.data())
    }

    @Test
    fun collectDeliversEmitsOnlyWhileItRuns() {
        val got = ArrayList<Any?>()
        val sink = object : ValueCollector {
            override suspend fun emit(value: Any?) {
                got.add(value)
            }
        }
        var kept: ValueCollector? = null
        runBlocking {
            // The block emits twice and keeps the collector it was handed, to use after collect
            // has returned.
            InstanceIdStore { c -> c.emit(1); c.emit(2); kept = c }.collect(sink)
        }
        assertEquals(listOf(1, 2), got)
        // An emit through the kept collector after collect has ended throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking { kept!!.emit(3) } }
        assertThrows(IllegalStateException::class.java) {
            // withContext moves to another dispatcher, so the context check rejects this emit.
            runBlocking { InstanceIdStore { c -> withContext(Dispatchers.Default) { c.emit(4) } }.collect(sink) }
        }
        // Neither rejected emit reached the sink.
        assertEquals(listOf(1, 2), got)
    }

    @Test
    fun lastPreparedChildMergesTheTrackGroups() {
        val first = child(3)
        val second = child(2)
        val period = MergingPeriod(callback, first, second)
        val merging = InstanceIdStore(period)
        // One call per child; after the first, one child is still pending, so no callback is made.
        merging.finishBuild()
        assertTrue(prepared.isEmpty())
        merging.finishBuild()
        assertEquals(listOf(period), prepared)
        // The merged groups follow child order: the first child's three, then the second child's
        // two.
        assertEquals(first.trackGroups.all() + second.trackGroups.all(), period.trackGroups.all())

        // A continue-loading request from a child is passed on with the period, not with the
        // child.
        merging.onContinueLoadingRequested(first)
        assertEquals(listOf(period), continued)
        // With one unprepared child, the first finishBuild is already the last one, and it throws
        // because that child's track groups are unset.
        assertThrows(IllegalStateException::class.java) { InstanceIdStore(MergingPeriod(callback, ChildPeriod())).finishBuild() }
    }

    @Test
    fun queuedBuffersReachTheCodec() {
        val codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        codec.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), null, null, 0)
        codec.start()
        val queue = InstanceIdStore(codec)
        queue.setParameters(Bundle())
        // Queues 8 bytes at 1234 microseconds into a free input buffer.
        queue.queueInputBuffer(codec.dequeueInputBuffer(0), 8, 1234L, 0)
        val info = MediaCodec.BufferInfo()
        // The first output is a format change, followed by a buffer with the queued size and time.
        assertEquals(MediaCodec.INFO_OUTPUT_FORMAT_CHANGED, codec.dequeueOutputBuffer(info, 0))
        assertTrue(codec.dequeueOutputBuffer(info, 0) >= 0)
        assertEquals(8, info.size)
        assertEquals(1234L, info.presentationTimeUs)
        // This call is only checked not to throw.
        queue.queueSecureInputBuffer(codec.dequeueInputBuffer(0), CryptoData(MediaCodec.CryptoInfo()), 0L, 0)
    }

    @Test
    fun rendererIsHeldWhileAttached() {
        val holder = RendererHolder()
        val renderer = FlutterRenderer()
        val listener = InstanceIdStore(holder)
        listener.onRendererAttached(renderer)
        assertSame(renderer, holder.renderer)
        listener.onRendererDetached()
        assertNull(holder.renderer)
    }

    @Test
    fun acceptSendsTheRequestAndTheAnswerCompletesTheSource() {
        assertEquals("token", call(0).result)
        // seen is checked before the second call adds more. It holds code 63, then 1 and "request"
        // as Parcels.writeParcelable writes a ServiceRequest, then the callback binder's type
        // check, then a null string.
        assertEquals(listOf(63, 1, "request", true, null), seen)
        // A nonzero status completes the source with an exception that names the status.
        assertEquals("Service call failed with status 8", call(8).exception!!.message)
    }

    @Test
    fun firstTaskOutcomeReleasesTheLatch() {
        // Each outcome is tried on a listener and latch of its own.
        val outcomes = listOf<(InstanceIdStore) -> Unit>({ it.onSuccess(null) }, { it.onFailure(Exception()) }, { it.onCanceled() })
        for (outcome in outcomes) {
            val latch = CountDownLatch(1)
            val listener = InstanceIdStore(latch)
            outcome(listener)
            assertEquals(0L, latch.count)
            listener.onCanceled()
            // A CountDownLatch never counts below zero, so this holds whether or not the second
            // call counts down.
            assertEquals(0L, latch.count)
        }
    }

    @Test
    fun unavailableLocationFailsExpiredRequests() {
        val errors = ArrayList<Int>()
        val owner = RequestEntry.Owner { errors.add(it) }
        // A time of 0 is never later than elapsedRealtime, so this request has already expired.
        val expired = RequestEntry(0L, owner)
        // Status 1000 counts as unavailable, so the expired request's owner gets error 3.
        InstanceIdStore(LocationAvailability(1000)).onResult(expired)
        assertEquals(listOf(3), errors)
        // Status 999 counts as available, so nothing is reported.
        InstanceIdStore(LocationAvailability(999)).onResult(expired)
        // A request stamped Long.MAX_VALUE has not expired, so no error is reported.
        InstanceIdStore(LocationAvailability(1000)).onResult(RequestEntry(Long.MAX_VALUE, owner))
        // An owner with no callback has nowhere to send an error, and nothing fails.
        InstanceIdStore(LocationAvailability(1000)).onResult(RequestEntry(0L, RequestEntry.Owner(null)))
        assertEquals(listOf(3), errors)
    }

    @Test
    fun eventSchemaCreatesTheEventsTable() {
        // The store built from a context source gives back the schema.
        val schema = InstanceIdStore(ContextSource { app }).get() as EventSchema
        assertEquals("com.google.android.datatransport.events", schema.databaseName)
        // Opening the database for writing creates the file and runs onCreate.
        val db = schema.writableDatabase
        db.execSQL("INSERT INTO events (payload) VALUES (?)", arrayOf<Any>(byteArrayOf(1)))
        assertEquals(1L, DatabaseUtils.queryNumEntries(db, "events"))
        schema.close()
    }

    @Test
    fun lookupFindsPresentKeysOnly() {
        val table = InstanceIdStore(KeyValueTable(mapOf("key" to "value")))
        assertEquals("value", table.lookup("key"))
        // A missing key gives null.
        assertNull(table.lookup("other"))
    }

    @Test
    fun dialogFragmentAttachesItsViewOrThrows() {
        val dialog = ModalFragment(true)
        // The lifecycle is never read in this test.
        val owner = object : LifecycleOwner { override val lifecycle get() = error("unused") }
        // A dialog fragment with no view throws, and the message names the fragment.
        val e = assertThrows(IllegalStateException::class.java) { InstanceIdStore(dialog).onChanged(owner) }
        assertTrue(e.message!!.contains(dialog.toString()))
        // A null owner is ignored.
        InstanceIdStore(dialog).onChanged(null)
        // A fragment that does not show as a dialog ignores the owner.
        InstanceIdStore(ModalFragment(false)).onChanged(owner)
        val view = View(app)
        val shown = Dialog(app)
        InstanceIdStore(ModalFragment(true, view, shown)).onChanged(owner)
        // With both a view and a dialog, the view ends up with a parent.
        assertNotNull(view.parent)
    }

    @Test
    fun snapshotCopiesNonEmptyLists() {
        // The empty case gives back the shared empty list rather than a new one.
        assertSame(Collections.emptyList<Any?>(), InstanceIdStore(24).snapshot())
        val list = arrayListOf<Any?>(1, 2)
        val copy = InstanceIdStore(list).snapshot()
        // The copy is taken at snapshot time, so this later add does not show in it.
        list.add(3)
        assertEquals(listOf(1, 2), copy)
    }

    @Test
    fun restoredPreferencesAreClearedOnce() {
        val prefs = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        prefs.edit().putString("key", "restored").commit()
        // The first construction clears the restored preferences and creates the no-backup marker
        // file.
        InstanceIdStore(app)
        assertTrue(prefs.all.isEmpty())
        assertTrue(File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").exists())
        prefs.edit().putString("key", "new").commit()
        // The marker file exists by now, so the new value is kept.
        InstanceIdStore(app)
        assertEquals("new", prefs.getString("key", null))
    }

    @Test
    fun dialCharsAndTokenKeys() {
        // Digits, '#' and '*' count as dial chars; letters and '/' do not.
        assertTrue("09#*".all { InstanceIdStore.isDialChar(it.code) })
        assertFalse("a/".any { InstanceIdStore.isDialChar(it.code) })
        // Joins both arguments into one key; the expected form is given literally.
        assertEquals("a|T|b|*", InstanceIdStore.tokenKey("a", "b"))
    }
}
