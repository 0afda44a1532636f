package dispatch

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.android.asCoroutineDispatcher

/** Makes the Main dispatcher: Android's main looper, through kotlinx-coroutines-android. */
class DispatcherFactory {
    fun priority(): Int = Int.MAX_VALUE / 2

    fun create(factories: List<DispatcherFactory>): MainDispatcher =
        Handler(Looper.getMainLooper()).asCoroutineDispatcher("Main")

    fun errorHint(): String = "Android's main looper is needed for the Main dispatcher"
}
