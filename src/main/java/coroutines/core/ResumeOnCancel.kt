/*
 * When invoked with a cause, it ignores the cause and passes onCancel and state to
 * CancelState.invokeCatching; a non-null result goes to handleCoroutineException with the stored
 * context.
 */
package coroutines.core

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.CoroutineContext

internal class ResumeOnCancel(
    @JvmField val onCancel: (Any?) -> Unit,
    @JvmField val state: Any?,
    @JvmField val continuation: CoroutineContext
) : (Throwable) -> Unit {
    @OptIn(InternalCoroutinesApi::class)
    override fun invoke(t: Throwable) {
        CancelState.invokeCatching(onCancel, state, null)?.let {
            handleCoroutineException(continuation, it)
        }
    }
}
