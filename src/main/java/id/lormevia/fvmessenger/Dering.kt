/*
 * Plays the dering sound on a loop in one shared MediaPlayer. mulai does nothing while it plays,
 * and stop releases the player so the next mulai builds a fresh one.
 */
package id.lormevia.fvmessenger

import android.content.Context
import android.media.MediaPlayer

/* Nada dering berulang lewat MediaPlayer — tidak tergantung OneSignal. */
object Dering {
    private var player: MediaPlayer? = null

    fun mulai(context: Context) {
        if (player?.isPlaying == true) return
        stop()
        player = MediaPlayer.create(context.applicationContext, R.raw.dering)?.apply {
            isLooping = true
            start()
        }
    }

    fun stop() {
        runCatching { player?.stop(); player?.release() }
        player = null
    }
}
