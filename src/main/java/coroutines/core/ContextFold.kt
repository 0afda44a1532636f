package coroutines.core

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

internal enum class ContextFold : (Any?, CoroutineContext.Element) -> Any? {

    /** Count context elements while folding */
    COUNTER,

    /** Find first matching context element */
    FIRST_FINDER,

    /** Pass through the state without any elements changes */
    PASS_THROUGH;

    override operator fun invoke(accumulator: Any?, element: CoroutineContext.Element): Any? =
        when (this) {
            COUNTER -> if (element is ThreadContextElement<*>) {
                val count = accumulator as? Int ?: 1
                if (count == 0) element else count + 1
            } else accumulator

            FIRST_FINDER -> (accumulator as ThreadContextElement<*>?) ?: if (element is ThreadContextElement<*>) element else null
            PASS_THROUGH -> accumulator as PassThroughState?
        }
}
