package coroutines.core

internal object CancelState {
    /**
     * Runs [onCancel] with [state]. A failure is added to [ex] as suppressed, or, with no [ex],
     * becomes the cause of a new exception naming the state. Answers the exception to report, if any.
     */
    fun invokeCatching(onCancel: (Any?) -> Unit, state: Any?, ex: Throwable?): Throwable? {
        try {
            onCancel(state)
        } catch (failure: Throwable) {
            if (ex == null) return RuntimeException("Exception in cancellation handler for $state", failure)
            if (ex !== failure) ex.addSuppressed(failure)
        }
        return ex
    }
}
