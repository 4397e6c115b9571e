package app.messaging

/** A messaging session. */
class Session

/** An event of a messaging session. */
class SessionEvent

/** A handle that an InstanceIdStore hands out. */
interface Handle
