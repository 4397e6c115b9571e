package util

/** Argument checks. */
object Checks {
    /** Gives back [reference], or throws NullPointerException with [message] when it is null. */
    @JvmStatic
    fun <T> checkNotNull(reference: T?, message: Any): T = reference ?: throw NullPointerException(message.toString())
}
