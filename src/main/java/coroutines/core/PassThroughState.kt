package coroutines.core

/** The state that ContextFold.PASS_THROUGH hands on unchanged. */
internal class PassThroughState
