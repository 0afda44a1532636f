/*
 * Shows the incoming-call screen and the call notification that launches it, and reports the
 * user's answer to the server. notifikasi builds a high-priority call notification whose body,
 * full-screen, Tolak and Angkat intents all reopen this activity with the same call extras,
 * differing only in aksi. The activity reads those extras in onCreate, or in onNewIntent when it
 * is already on screen, and either acts at once on angkat or tolak or shows the ringing UI with a
 * 25-second timeout. angkat and tolak post to the server on a worker thread, then on the UI thread
 * call Dering.stop, cancel the notification and finish; the selesai flag lets only the first
 * answer or timeout through.
 */
package id.lormevia.fvmessenger

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class PanggilanMasuk : Activity() {

    /**
     * Comes from the intent extras and keys both the notification id and the server request; it is
     * empty when the extra is missing.
     */
    private var callId = ""
    private var jenis = "voice"
    /**
     * Set by whichever of angkat or tolak runs first; both check it, as does the timeout, so a
     * call is answered at most once and the timeout does nothing after an answer.
     */
    private var selesai = false
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(simpan: Bundle?) {
        super.onCreate(simpan)
        // API 27 and later use the activity methods; older versions need the window flags to show
        // over the lock screen and wake the display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        callId = intent.getStringExtra("call_id") ?: ""
        // A missing or blank jenis becomes voice; any value other than video is displayed as a
        // voice call.
        jenis = intent.getStringExtra("jenis").orEmpty().ifBlank { "voice" }
        val nama = intent.getStringExtra("nama").orEmpty().ifBlank { "Pengguna" }
        val avatar = intent.getStringExtra("avatar").orEmpty()

        // An aksi of angkat or tolak comes from a notification action and is handled without
        // building the UI; the empty aksi of the body and full-screen intents falls to else.
        when (intent.getStringExtra("aksi")) {
            "angkat" -> {
                angkat()
                return
            }
            "tolak" -> {
                tolak()
                return
            }
            else -> {
                Dering.mulai(this)
                tampil(nama, avatar)
                // Tutup layar bila tidak dijawab dalam 25 detik.
                handler.postDelayed({
                    if (!selesai) tutup()
                }, 25000)
            }
        }
    }

    override fun onNewIntent(baru: Intent) {
        super.onNewIntent(baru)
        // With the screen already showing, the notification's Angkat/Tolak arrive here, not in
        // onCreate.
        val aksi = baru.getStringExtra("aksi")
        if (aksi == "angkat" || aksi == "tolak") {
            // Keeps the previous callId when the new intent has none; jenis and the shown name are
            // not refreshed here.
            callId = baru.getStringExtra("call_id") ?: callId
            if (aksi == "angkat") angkat() else tolak()
        }
    }

    override fun onDestroy() {
        // Dropping the pending timeout stops it running tutup after destruction; Dering.stop runs
        // only when the activity is really finishing, not when it is recreated for a configuration
        // change.
        handler.removeCallbacksAndMessages(null)
        if (isFinishing) Dering.stop()
        super.onDestroy()
    }

    private fun tampil(nama: String, avatar: String) {
        val akar = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#071210"))
        }

        val kolom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Sizes and paddings in this layout are raw pixels, not dp, so they look smaller on
            // dense screens.
            setPadding(48, 80, 48, 80)
        }

        val foto = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(280, 280)
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = lingkaran("#128C7E")
            // With the oval background as its outline, this crops the loaded avatar to a circle.
            clipToOutline = true
        }

        val namaTeks = TextView(this).apply {
            text = nama
            setTextColor(Color.WHITE)
            textSize = 26f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setPadding(0, 36, 0, 0)
        }

        val jenisTeks = TextView(this).apply {
            text = if (jenis == "video") "Panggilan video masuk" else "Panggilan suara masuk"
            setTextColor(Color.parseColor("#B7C4C1"))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, 10, 0, 48)
        }

        val baris = LinearLayout(this).apply {
            gravity = Gravity.CENTER
        }

        baris.addView(tombol("Tolak", "#E74C3C") { tolak() })
        baris.addView(tombol("Angkat", "#25D366") { angkat() })

        kolom.addView(foto)
        kolom.addView(namaTeks)
        kolom.addView(jenisTeks)
        kolom.addView(baris)

        akar.addView(kolom, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        setContentView(akar)

        // Only https avatars are fetched; others keep the plain green circle. The fetch runs off
        // the main thread because network calls there are not allowed.
        if (avatar.startsWith("https://")) {
            Thread { muatAvatar(foto, avatar) }.start()
        }
    }

    private fun tombol(teks: String, warna: String, klik: () -> Unit): TextView {
        return TextView(this).apply {
            text = teks
            setTextColor(Color.WHITE)
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            background = lingkaran(warna)
            layoutParams = LinearLayout.LayoutParams(220, 220).apply {
                marginStart = 28
                marginEnd = 28
            }
            setOnClickListener { klik() }
        }
    }

    private fun angkat() {
        if (selesai) return
        selesai = true
        // kirim blocks on the network, so it runs on a worker thread and the UI work is posted
        // back with runOnUiThread.
        Thread {
            val json = kirim("terima")
            runOnUiThread {
                Dering.stop()
                hapusNotif()
                when {
                    // Opens the call page when the server reports accepted or returns a non-blank
                    // tujuan. If kirim returned null, no branch opens anything and the screen
                    // simply finishes.
                    json?.optString("status") == "accepted" -> buka()
                    !json?.optString("tujuan").isNullOrBlank() -> buka()
                    json?.optString("status") == "insufficient" -> Toast.makeText(this, "Koin tidak cukup.", Toast.LENGTH_LONG).show()
                    else -> {
                        val tujuan = json?.optString("tujuan").orEmpty()
                        if (tujuan.isNotBlank()) buka()
                    }
                }
                // finish runs in every case, so the incoming screen never stays after an answer
                // attempt.
                finish()
            }
        }.start()
    }

    private fun tolak() {
        if (selesai) return
        selesai = true
        Thread {
            // The reply is ignored; the screen closes whether or not the request succeeded.
            kirim("tolak")
            runOnUiThread { tutup() }
        }.start()
    }

    /**
     * Shared exit for the timeout and tolak.
     */
    private fun tutup() {
        Dering.stop()
        hapusNotif()
        finish()
    }

    private fun buka() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of its task,
            // delivering this intent to it, instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_url", "https://obrolan.example/panggilan.php?id=" + callId)
        }
        startActivity(intent)
    }

    private fun hapusNotif() {
        // Must match the formula in notifikasi: callId "15" gives 640015, and a non-numeric callId
        // gives 640000.
        val notifId = 640000 + (callId.toIntOrNull() ?: 0)
        NotificationManagerCompat.from(this).cancel(notifId)
    }

    private fun kirim(aksi: String): JSONObject? {
        val params = "id=" + URLEncoder.encode(callId, "UTF-8") + "&aksi=" + URLEncoder.encode(aksi, "UTF-8")
        return try {
            // Sends the WebView's cookies for the site so the server sees the same session as the
            // web pages.
            val cookie = CookieManager.getInstance().getCookie("https://obrolan.example/").orEmpty()
            val koneksi = URL("https://obrolan.example/jawab_panggilan.php").openConnection() as HttpURLConnection
            koneksi.connectTimeout = 8000
            koneksi.readTimeout = 8000
            koneksi.requestMethod = "POST"
            koneksi.doOutput = true
            koneksi.setRequestProperty("User-Agent", "Obrolan")
            koneksi.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            if (cookie.isNotBlank()) koneksi.setRequestProperty("Cookie", cookie)
            koneksi.outputStream.use { it.write(params.toByteArray()) }
            // inputStream throws for HTTP error statuses and JSONObject throws on non-JSON text;
            // both land in the catch.
            val isi = koneksi.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8)
            koneksi.disconnect()
            JSONObject(isi)
        }
        catch (e: Throwable) {
            // Any failure, including an 8-second connect or read timeout, yields null, which
            // callers treat as no answer.
            null
        }
    }

    private fun muatAvatar(foto: ImageView, avatar: String) {
        val bitmap = try {
            val koneksi = URL(avatar).openConnection() as HttpURLConnection
            koneksi.connectTimeout = 4000
            koneksi.readTimeout = 4000
            // decodeStream returns null for data it cannot decode, so a bad image just leaves the
            // placeholder.
            koneksi.inputStream.use { BitmapFactory.decodeStream(it) }
        }
        catch (e: Throwable) {
            null
        }
        // ImageView may only be touched on the UI thread.
        if (bitmap != null) runOnUiThread { foto.setImageBitmap(bitmap) }
    }

    private fun lingkaran(warna: String) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        // parseColor throws on a malformed string; every caller here passes a fixed hex literal.
        setColor(Color.parseColor(warna))
    }

    companion object {
        fun notifikasi(
            context: Context,
            callId: String,
            jenis: String,
            nama: String,
            avatar: String,
            bitmap: Bitmap?
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(NotificationManager::class.java)
                // Channel settings are fixed once created, so it is made only if missing; editing
                // sound or vibration here has no effect on devices that already have panggilan_v1.
                if (manager.getNotificationChannel("panggilan_v1") == null) {
                    val channel = NotificationChannel(
                        "panggilan_v1",
                        "Panggilan",
                        NotificationManager.IMPORTANCE_HIGH
                    )
                    // The channel itself is silent.
                    channel.setSound(null, AudioAttributes.Builder().build())
                    channel.enableVibration(true)
                    // Waits 0 ms, then vibrates 700 ms and pauses 400 ms, giving three buzzes in
                    // all.
                    channel.vibrationPattern = longArrayOf(0, 700, 400, 700, 400, 700)
                    channel.setBypassDnd(true)
                    manager.createNotificationChannel(channel)
                }
            }

            // The four PendingIntents need distinct request codes (notifId * 4 to notifId * 4 + 3,
            // so calls whose ids are close don't share one). Intents that differ only in extras
            // count as equal, and FLAG_UPDATE_CURRENT would otherwise overwrite one action's extras
            // with another's.
            val notifId = 640000 + (callId.toIntOrNull() ?: 0)
            // For callId "15", notifId is 640015 and the request codes run from 2560060 to
            // 2560063. The buka intent has an empty aksi, so a tap on the body or the full-screen
            // launch shows the ringing UI.
            val bukaIntent = intent(context, callId, jenis, nama, avatar, "")
            val angkatIntent = intent(context, callId, jenis, nama, avatar, "angkat")
            val tolakIntent = intent(context, callId, jenis, nama, avatar, "tolak")

            val builder = NotificationCompat.Builder(context, "panggilan_v1")
                .setSmallIcon(R.drawable.ic_stat_pesan)
                .setContentTitle(nama)
                .setContentText(if (jenis == "video") "Panggilan video masuk" else "Panggilan suara masuk")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setVibrate(longArrayOf(0, 700, 400, 700, 400, 700))
                .setContentIntent(pending(context, notifId * 4, bukaIntent))
                .setFullScreenIntent(pending(context, notifId * 4 + 1, bukaIntent), true)
                .addAction(0, "Tolak", pending(context, notifId * 4 + 2, tolakIntent))
                .addAction(0, "Angkat", pending(context, notifId * 4 + 3, angkatIntent))

            // Large icon only when the caller passed a decoded bitmap.
            if (bitmap != null) builder.setLargeIcon(bitmap)

            Dering.mulai(context)
            // Removes any notification already posted under this id so the new one is posted
            // afresh rather than updated in place.
            NotificationManagerCompat.from(context).cancel(notifId)
            try {
                // A failure here is swallowed, while Dering.mulai above has already run.
                NotificationManagerCompat.from(context).notify(notifId, builder.build())
            }
            catch (e: Throwable) {
                // Kegagalan menampilkan notifikasi diabaikan.
            }
        }

        private fun intent(
            context: Context,
            callId: String,
            jenis: String,
            nama: String,
            avatar: String,
            aksi: String
        ) = Intent(context, PanggilanMasuk::class.java).apply {
            // Lets a PanggilanMasuk already on top receive the intent through onNewIntent rather
            // than opening a second copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("call_id", callId)
            putExtra("jenis", jenis)
            putExtra("nama", nama)
            putExtra("avatar", avatar)
            // Every extra is carried so onCreate can rebuild the screen without a server lookup;
            // aksi is empty, angkat or tolak.
            putExtra("aksi", aksi)
        }

        private fun pending(context: Context, requestCode: Int, intent: Intent): PendingIntent {
            // FLAG_IMMUTABLE is required on Android 12 and later; FLAG_UPDATE_CURRENT replaces the
            // extras of an existing PendingIntent with the same request code and intent, so a
            // repeat notification shows current data.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            return PendingIntent.getActivity(context, requestCode, intent, flags)
        }
    }
}
