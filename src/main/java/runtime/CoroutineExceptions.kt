package runtime

import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.CoroutineContext

object CoroutineExceptions {
    /** Hands [t] to the context's exception handler, or to the thread's when it has none. */
    @OptIn(InternalCoroutinesApi::class)
    fun handle(context: CoroutineContext, t: Throwable) = handleCoroutineException(context, t)
}
