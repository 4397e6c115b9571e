/*
 * Declares how input buffers reach a codec: start, flush and shutdown, plain or encrypted queuing
 * by buffer index, and parameter updates.
 */
package codec

import android.os.Bundle
import crypto.CryptoData

/** Queues input buffers to a codec. */
interface BufferQueue {
    fun start()

    fun flush()

    fun shutdown()

    fun queueInputBuffer(index: Int, size: Int, presentationTimeUs: Long, flags: Int)

    fun queueSecureInputBuffer(index: Int, cryptoInfo: CryptoData, presentationTimeUs: Long, flags: Int)

    fun setParameters(params: Bundle)
}
