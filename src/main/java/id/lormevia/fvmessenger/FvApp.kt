/*
 * Sets up the app process: it creates four message notification channels and starts OneSignal.
 * Notification taps are routed to PushOpen by checking, in order, for a gallery link, a web link,
 * the game and then a user id.
 */
package id.lormevia.fvmessenger

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationWillDisplayEvent

class FvApp : Application() {
    /* Saluran notifikasi pesan dibuat di muka (Android 8+). */
    private fun buatSaluranPesan() {
        // Channels exist only from Android 8, so older versions skip creation.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        // One bundled raw sound is shared by the two channels that ring.
        val uri = Uri.parse("android.resource://$packageName/raw/notif")

        // Bunyi ringan + getar — id v3.
        val bunyi = NotificationChannel("pesan_bunyi_v3", "Pesan (bunyi ringan)", NotificationManager.IMPORTANCE_HIGH).apply {
            // The pattern is off 0 ms, on 250, off 120, on 250.
            enableLights(true); enableVibration(true); vibrationPattern = longArrayOf(0, 250, 120, 250); setSound(uri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); setShowBadge(true)
        }
        // Bunyi nada tanpa getar — id v3.
        val suara = NotificationChannel("pesan_suara_v3", "Pesan (bunyi nada)", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(uri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()); enableVibration(false); setShowBadge(true)
        }
        // Getar saja (senyap) — id v3.
        val getar = NotificationChannel("pesan_getar_v3", "Pesan (getar saja)", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(null, null); enableVibration(true); vibrationPattern = longArrayOf(0, 250, 120, 250); setShowBadge(true)
        }
        // Senyap — id v3.
        val senyap = NotificationChannel("pesan_senyap_v3", "Pesan (senyap)", NotificationManager.IMPORTANCE_LOW).apply {
            setSound(null, null); enableVibration(false); setShowBadge(true)
        }

        // Creates all four channels, then the next pass reads each one back and submits it again
        // with the badge flag set, skipping any lookup that returns null.
        listOf(bunyi, suara, getar, senyap).forEach { c -> nm.createNotificationChannel(c) }

        /* Terapkan ulang pengaturan ke saluran yang sudah ada. */
        listOf("pesan_bunyi_v3", "pesan_suara_v3", "pesan_getar_v3", "pesan_senyap_v3").forEach { id -> nm.getNotificationChannel(id)?.let { it.setShowBadge(true); nm.createNotificationChannel(it) } }
    }

    override fun onCreate() {
        super.onCreate()
        // Channels are created before OneSignal starts, so they already exist when it runs.
        buatSaluranPesan()
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")
        /* Notifikasi saat aplikasi terbuka ditampilkan seperti biasa. */
        OneSignal.Notifications.addForegroundLifecycleListener(object : INotificationLifecycleListener {
            override fun onWillDisplay(event: INotificationWillDisplayEvent) {
            }
        })
        OneSignal.Notifications.addClickListener(object : INotificationClickListener {
            override fun onClick(event: INotificationClickEvent) {
                /* Notif galeri: buka halaman galeri. */
                tandaiNotifTutup(this@FvApp, event.notification.notificationId ?: "", "")
                val data = event.notification.additionalData
                val launchUrl = event.notification.launchURL ?: ""
                // Gallery is checked first, so a launch URL naming galeri_kamera.php opens the
                // fixed gallery page rather than the URL itself.
                if (data?.optString("type") == "galeri" || launchUrl.contains("galeri_kamera.php") || (data?.optString("url") ?: "").contains("galeri_kamera.php")) {
                    PushOpen.openUrl("https://app.example/galeri_kamera.php")
                    return
                }
                /* tap link http / game */
                if (launchUrl.startsWith("http")) { PushOpen.openUrl(launchUrl); return }
                if (data?.optString("type") == "ular") { PushOpen.openGame(); return }
                // Takes the digits after user_id= or uid=, so "chat.php?uid=42" gives 42.
                val uidUrl = Regex("(?:user_id|uid)=(\\d+)").find(launchUrl)?.groupValues?.get(1)
                // optString gives "" for a missing key, which fails toLongOrNull, so the id from
                // the URL is tried next; with neither, the tap opens nothing.
                val uid = data?.optString("user_id")?.toLongOrNull() ?: uidUrl?.toLongOrNull() ?: return
                var nama = data?.optString("name") ?: ""
                // Falls back to the title, and then to "Pengguna", when the payload has no name.
                if (nama.isBlank()) nama = event.notification.title ?: "Pengguna"
                PushOpen.open(uid, nama)
            }
        })
    }
}
