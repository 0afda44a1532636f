package notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class NotificationCanceller(private val context: Context) {
    fun cancel(id: Int) = NotificationManagerCompat.from(context).cancel(id)
}
