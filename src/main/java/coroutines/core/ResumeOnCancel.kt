package coroutines.core

import runtime.CoroutineExceptions
import kotlin.coroutines.CoroutineContext

internal class ResumeOnCancel(
    @JvmField val onCancel: (Any?) -> Unit,
    @JvmField val state: Any?,
    @JvmField val continuation: CoroutineContext
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        (CancelState.invokeCatching(onCancel, state, null))?.let {
            CoroutineExceptions.handle(continuation, it)
        }
    }
}
