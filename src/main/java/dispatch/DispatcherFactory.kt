package dispatch

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.internal.MainDispatcherFactory

/** Makes the Main dispatcher: Android's main looper, through kotlinx-coroutines-android. */
@OptIn(InternalCoroutinesApi::class)
class DispatcherFactory : MainDispatcherFactory {
    override val loadPriority: Int = Int.MAX_VALUE / 2

    override fun createDispatcher(allFactories: List<MainDispatcherFactory>): MainCoroutineDispatcher =
        Handler(Looper.getMainLooper()).asCoroutineDispatcher("Main")

    override fun hintOnError(): String = "Android's main looper is needed for the Main dispatcher"
}
