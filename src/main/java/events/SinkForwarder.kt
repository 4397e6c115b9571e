package events

import channel.EventOutput

/** Hands each update of the given [kind] on to [sink]. */
class SinkForwarder(val kind: Int, sink: EventOutput) : EventOutput by sink
