/*
 * Declares the sink that receives a listener's events, and the callbacks that start and stop an
 * event stream.
 */
package channel

/** The sink that a listener's events go to. */
interface EventOutput {
    fun success(event: Any?)
}

/** Told when a listener starts or stops listening to an event stream. */
interface EventStreamHandler {
    fun onListen(arguments: Any?, sink: EventOutput)

    fun onCancel()
}
