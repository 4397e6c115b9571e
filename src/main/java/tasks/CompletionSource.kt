/*
 * Completes a task exactly once, with either a result or an exception.
 */
package tasks

/** Completes once, with a result or an exception. */
class CompletionSource {
    var result: Any? = null
        private set
    var exception: Exception? = null
        private set
    /**
     * Read and written only inside the synchronized setters.
     */
    private var complete = false

    @Synchronized
    fun setResult(value: Any?) {
        // Checked before anything is stored, so a second completion throws and the first outcome
        // is kept.
        complete()
        result = value
    }

    @Synchronized
    fun setException(e: Exception) {
        complete()
        exception = e
    }

    private fun complete() {
        check(!complete) { "Already complete" }
        complete = true
    }
}

/** Told of a task's success. */
interface SuccessListener {
    fun onSuccess(result: Any?)
}

/** Told of a task's failure. */
interface FailureListener {
    fun onFailure(e: Exception)
}

/** Told that a task was canceled. */
interface CanceledListener {
    fun onCanceled()
}
