package notification

import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput

object ReplyInput {
    fun getResults(intent: Intent): Bundle? = RemoteInput.getResultsFromIntent(intent)
}
