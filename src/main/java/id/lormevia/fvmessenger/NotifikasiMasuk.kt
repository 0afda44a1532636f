/*
 * Receives OneSignal push messages, suppresses OneSignal's own display and posts a custom Android
 * notification in its place. Call pushes go straight to PanggilanMasuk. Every other push runs a
 * fixed sequence: classify the type, derive sender, title, body and avatar, and drop muted chats
 * or keys that notifSudahTutup rejects. It then picks a stable notification id, chooses a channel
 * from the sound and vibration settings, adds type-specific actions that broadcast to
 * AksiNotifChat, computes a badge count and posts. Private helpers build the PendingIntents and
 * the avatar, preview and video-frame bitmaps used along the way.
 */
package id.lormevia.fvmessenger

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

class NotifikasiMasuk : INotificationServiceExtension {

    /**
     * Avatar, preview and video-frame downloads all run inline before the notification is posted,
     * so one slow URL can delay the notification by up to its connection and read timeouts.
     */
    override fun onNotificationReceived(event: INotificationReceivedEvent) {
        // Without preventDefault, OneSignal would show its own notification alongside the custom
        // one built below.
        event.preventDefault()
        val ctx = event.context
        val data = event.notification.additionalData
        val idServer = event.notification.notificationId ?: ""
        // org.json's optString returns an empty string for a missing key, and the safe call gives
        // null when there is no additional data, so tipe becomes an empty string in both cases.
        val tipe = data?.optString("type") ?: ""

        if (tipe == "panggilan") {
            val idPanggil = data?.optString("call_id") ?: ""
            // isNullOrBlank covers both a missing data object and an empty field, so either one
            // falls back to a voice call.
            val jenisPanggil = data?.optString("jenis").let { if (it.isNullOrBlank()) "voice" else it }
            val nama = data?.optString("name").let { if (it.isNullOrBlank()) (event.notification.title ?: "Pengguna") else it }
            val rawAvatar = data?.optString("avatar") ?: ""
            // Only https avatars are fetched; a failed download or decode yields null, and the
            // call notification is still posted without an image.
            val bmp = if (rawAvatar.startsWith("https://")) unduh(rawAvatar)?.let { lingkaran(it) } else null
            PanggilanMasuk.notifikasi(ctx, idPanggil, jenisPanggil, nama, rawAvatar, bmp)
            return
        }

        // Notifikasi galeri kamera
        val urlData = data?.optString("url") ?: ""
        val adalahGaleri = tipe == "galeri" ||
                urlData.contains("galeri_kamera.php") ||
                (event.notification.launchURL ?: "").contains("galeri_kamera.php")

        // Snake-game and gallery pushes have no sender. Otherwise user_id is used, and when it is
        // blank the id is parsed from the launch URL.
        val idPengirim = if (tipe == "ular" || adalahGaleri) "" else {
            data?.optString("user_id").let {
                if (it.isNullOrBlank()) idDariTautan(event.notification.launchURL) else it
            }
        }
        val nama = if (tipe == "ular") "Ular Tangga"
        else data?.optString("name").let { if (it.isNullOrBlank()) (event.notification.title ?: "Pengguna") else it }
        // The body always wins when present; only a null body falls back to a type-specific text.
        val isi = event.notification.body
            ?: if (tipe == "ular") "Ada tantangan baru"
            else if (adalahGaleri) "Membagikan kamera. Ketuk untuk melihat."
            else "Pesan baru"

        val rawAvatar = data?.optString("avatar").let {
            if (it.isNullOrBlank()) (event.notification.largeIcon ?: "") else it
        }
        // Trimming the URL and encoding spaces as %20 happens before the https check, so an avatar
        // URL with a leading space still qualifies.
        val urlAvatar = rawAvatar.trim().replace(" ", "%20")
        val gambarPengirim = if (urlAvatar.startsWith("https://")) unduh(urlAvatar)?.let { lingkaran(it) } else null

        // Chat asli: bukan ular, punya id pengirim, bukan ringkasan atau aktivitas
        val isChatAsli = tipe != "ular" &&
            idPengirim.isNotBlank() &&
            !(event.notification.title ?: "").contains("Pemberitahuan", ignoreCase = true) &&
            !isi.contains("menyukai", ignoreCase = true) &&
            !isi.contains("mengomentari", ignoreCase = true) &&
            !isi.contains("komentar", ignoreCase = true)

        // Pengguna bisukan chat ini -> benar-benar di-drop (dan badge tidak jalan)
        if (isChatAsli && AksiNotifChat.dibisukan(ctx, idPengirim)) return

        // Resolusi tautan tujuan lebih dulu agar kunci dedup mencakup tujuan
        val tautanDikirim = event.notification.launchURL ?: ""
        // The branch order decides the target: gallery beats any sent link, a sent http link beats
        // the snake and chat defaults, and the raw url field is the last resort.
        val urlBuka = when {
            adalahGaleri -> "https://aplikasi.example/galeri_kamera.php"
            tautanDikirim.startsWith("http") -> tautanDikirim
            tipe == "ular" -> "https://aplikasi.example/ular/index.php"
            idPengirim.isNotBlank() -> "https://aplikasi.example/daftar_chat.php?user_id=$idPengirim"
            else -> data?.optString("url") ?: ""
        }
        // For example, type "", sender "42" and body "Halo" give the key "|42|Halo|" followed by
        // the target URL, so the same text sent to a different target counts as a different
        // notification.
        val kunciNotif = listOf(tipe, idPengirim, isi, urlBuka).joinToString("|")
        // When the check reports true for this server id and key, nothing is posted and the badge
        // is left alone.
        if (notifSudahTutup(ctx, idServer, kunciNotif)) return
        // ID notifikasi per permintaan admin; lainnya per id pengirim
        val notifId = if (tipe == "topup_admin") {
            val jenis = data?.optString("jenis")
            // Top-up requests get their own id ranges: live top-ups start at 950_000 and all other
            // top-ups at 770_000.
            val base = if (jenis == "live") 950_000 else 770_000
            // A req_id of "12" on a live top-up gives 950_012. A non-numeric req_id falls back to
            // OneSignal's Android notification id.
            base + ((data?.optString("req_id"))?.toIntOrNull() ?: event.notification.androidNotificationId)
        } else if (tipe == "acc_admin") {
            // Masking with 0x7FFF keeps the hash between 0 and 32767, so approval ids stay within
            // 640_000 to 672_767.
            640_000 + (((data?.optString("jenis") ?: "") + (data?.optString("req_id") ?: "")).hashCode() and 0x7FFF)
        } else idPengirim.toLongOrNull()?.toInt() ?: event.notification.androidNotificationId

        // Ketuk notifikasi -> MainActivity + open_url
        val intenBuka = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TOP
            // with SINGLE_TOP reuses an existing MainActivity instead of stacking a new copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // This mirrors the urlBuka branches but has no else case. When nothing matches, no
            // open_url extra is set, and the review link later falls back to urlBuka.
            when {
                adalahGaleri -> putExtra("open_url", "https://aplikasi.example/galeri_kamera.php")
                tautanDikirim.startsWith("http") -> putExtra("open_url", tautanDikirim)
                tipe == "ular" -> putExtra("open_url", "https://aplikasi.example/ular/index.php")
                idPengirim.isNotBlank() -> putExtra("open_url", "https://aplikasi.example/daftar_chat.php?user_id=$idPengirim")
            }
            putExtra("open_name", nama)
            putExtra("notif_id", notifId)
            putExtra("os_id", idServer)
            putExtra("kunci_notif", kunciNotif)
        }
        // One request code per sender (or per name and notification id), so chats keep separate
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras for the same sender.
        val piBuka = PendingIntent.getActivity(
            ctx, (if (idPengirim.isBlank()) nama + notifId else idPengirim).hashCode(), intenBuka,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Builds an android.resource URI for the raw resource named notif in this package.
        val suara = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.packageName + "/raw/notif")

        // Channel menurut setelan suara dan getar
        val bunyi = ctx.getSharedPreferences("fv_ui", Context.MODE_PRIVATE).getBoolean("suara", true)
        val getar = ctx.getSharedPreferences("fv_ui", Context.MODE_PRIVATE).getBoolean("getar", true)
        // A channel fixes its sound and vibration once it is created, so each on/off combination
        // needs its own channel. For example, sound on with vibration off selects pesan_suara_v3.
        val channelId = when {
            bunyi && getar -> "pesan_bunyi_v3"
            bunyi -> "pesan_suara_v3"
            getar -> "pesan_getar_v3"
            else -> "pesan_senyap_v3"
        }

        val pembangun = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_stat_pesan)
            .setContentTitle(nama)
            .setContentText(isi)
            .setStyle(NotificationCompat.BigTextStyle().bigText(isi))
            .setAutoCancel(true).setContentIntent(piBuka).setCategory(NotificationCompat.CATEGORY_MESSAGE).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            .setOnlyAlertOnce(false)
            .apply {
                // The pattern waits 0 ms, vibrates 250 ms, pauses 120 ms and vibrates 250 ms
                // again.
                if (getar) setVibrate(longArrayOf(0, 250, 120, 250))
                if (bunyi) {
                    // On Android 8 and later, the channel's sound takes precedence over this
                    // per-notification sound.
                    setSound(suara, AudioManager.STREAM_NOTIFICATION)
                }
            }
        // Without a downloaded avatar, the notification keeps only its small icon.
        if (gambarPengirim != null) pembangun.setLargeIcon(gambarPengirim)

        // Aksi tertanam + tautan tinjau
        var tautanTinjau = intenBuka.getStringExtra("open_url") ?: ""
        // Covers the case where the intent received no open_url, so every branch below starts with
        // a usable link.
        if (tautanTinjau.isBlank()) tautanTinjau = urlBuka
        if (tipe == "acc_admin") {
            val reqId = data?.optString("req_id") ?: ""
            val jenis = data?.optString("jenis") ?: ""
            var tautan = data?.optString("url") ?: ""
            // A missing url falls back to the admin page, and that link replaces the review link
            // for this branch.
            if (tautan.isBlank()) tautan = "https://aplikasi.example/admin.php"
            tautanTinjau = tautan
            // Gambar langsung tampil (BigPicture) + thumbnail kecil di kanan
            val prev = data?.optString("preview") ?: ""
            val media = data?.optString("media") ?: ""
            // Both preview kinds need an https URL, and any result is scaled down to at most 720
            // px wide before it is used.
            val gb = when {
                media == "image" && prev.startsWith("https://") -> unduh(prev)?.let { kecilkan(it) }
                media == "video" && prev.startsWith("https://") -> frameVideo(prev)?.let { kecilkan(it) }
                else -> null
            }
            if (gb != null) {
                // BigPictureStyle replaces the earlier BigTextStyle. Passing a null large icon
                // hides the avatar in the expanded view, and the cast picks the Bitmap overload of
                // bigLargeIcon.
                pembangun.setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(gb).setSummaryText(isi).bigLargeIcon(null as android.graphics.Bitmap?))
                pembangun.setLargeIcon(gb)
            }
            pembangun.addAction(aksiAcc(ctx, AksiNotifChat.ACC_ADMIN, "ACC", jenis, reqId, notifId, idServer, kunciNotif))
            pembangun.addAction(aksiAcc(ctx, AksiNotifChat.TOLAK_ADMIN, "Tolak", jenis, reqId, notifId, idServer, kunciNotif))
            // Tapping an approval notification opens the review link instead of the chat-oriented
            // intent set earlier.
            pembangun.setContentIntent(bukaSaja(ctx, tautanTinjau, notifId, idServer, kunciNotif))
        } else if (tipe == "topup_admin") {
            val reqId = data?.optString("req_id") ?: ""
            // A blank jenis defaults to koin, which also selects the non-live review page below.
            val jenis = data?.optString("jenis").let { if (it.isNullOrBlank()) "koin" else it }
            var tautan = data?.optString("url") ?: ""
            if (tautan.isBlank()) tautan = if (jenis == "live") "https://aplikasi.example/admin_topuplive.php?tab=pending" else "https://aplikasi.example/admin_topup_del.php?tab=pending"
            tautanTinjau = tautan
            pembangun.addAction(aksiAcc(ctx, AksiNotifChat.TOPUP_ACC, "ACC", jenis, reqId, notifId, idServer, kunciNotif))
            pembangun.addAction(aksiAcc(ctx, AksiNotifChat.TOPUP_TOLAK, "Tolak", jenis, reqId, notifId, idServer, kunciNotif))
            // Unlike approval requests, top-ups keep their tap intent and get a separate Tinjau
            // button that opens the review page.
            pembangun.addAction(bukaHalaman(ctx, "Tinjau", tautanTinjau, notifId, idServer, kunciNotif))
        } else if (isChatAsli) {
            // Only Balas carries a RemoteInput. Read and mute are plain broadcasts, and all three
            // are keyed by sender.
            pembangun.addAction(aksi(ctx, AksiNotifChat.BALAS, "Balas", idPengirim, notifId, true, idServer, kunciNotif))
            pembangun.addAction(aksi(ctx, AksiNotifChat.BACA, "Tandai sudah dibaca", idPengirim, notifId, false, idServer, kunciNotif))
            pembangun.addAction(aksi(ctx, AksiNotifChat.BISU, "Bisukan", idPengirim, notifId, false, idServer, kunciNotif))
        }

        // Badge = jumlah item di laci sekarang (termasuk yang baru sedang ditampilkan)
        val manager = ctx.getSystemService(NotificationManager::class.java)
        // A notification already posted under the same id will be replaced, so it must not be
        // counted twice.
        val sudahAda = manager?.activeNotifications?.any { it.id == notifId } == true
        // With 3 active notifications, one of them sharing this id, the count is 3 - 1 + 1 = 3;
        // with none sharing it, the count is 4.
        val totalDiLaci = (manager?.activeNotifications?.size ?: 0) - (if (sudahAda) 1 else 0) + 1
        pembangun.setNumber(totalDiLaci)

        // Badge turun saat notif ini diusap/ditutup
        val intenHapus = Intent(ctx, AksiNotifChat::class.java).apply {
            // The BADGE broadcast fires when the user swipes the notification away, carrying the
            // same ids the tap intents carry.
            action = AksiNotifChat.BADGE
            putExtra("os_id", idServer); putExtra("kunci_notif", kunciNotif); putExtra("notif_id", notifId)
        }
        // The request code combines the id and two hashes, and integer overflow simply wraps. This
        // keeps the delete intents of different notifications from overwriting each other's
        // extras.
        val piHapus = PendingIntent.getBroadcast(ctx,
            notifId + idServer.hashCode() + kunciNotif.hashCode(), intenHapus,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        pembangun.setDeleteIntent(piHapus)

        val notif = pembangun.build()
        // The badge is attached to the built Notification, so it must happen after build() and
        // before notify().
        pasangBadgeNotifikasi(notif, totalDiLaci)
        ingatNotif(ctx, notifId, idServer, kunciNotif, tautanTinjau)
        // Any exception thrown by notify is swallowed, so perbaruiBadge still runs afterwards.
        runCatching { NotificationManagerCompat.from(ctx).notify(notifId, notif) }
        perbaruiBadge(ctx, totalDiLaci)
    }

    // Aksi yang membuka halaman di aplikasi (untuk Tinjau)
    private fun bukaHalaman(ctx: Context, judul: String, url: String, idSistem: Int, idServer: String, kunci: String): NotificationCompat.Action {
        val buka = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_url", url); putExtra("notif_id", idSistem); putExtra("os_id", idServer); putExtra("kunci_notif", kunci)
        }
        // The request code depends on the URL and id, so review buttons for different pages or
        // notifications do not share extras.
        val pi = PendingIntent.getActivity(ctx, (url + idSistem).hashCode(), buka,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(null, judul, pi).build()
    }

    // PendingIntent yang hanya membuka halaman di aplikasi
    private fun bukaSaja(ctx: Context, url: String, idSistem: Int, idServer: String, kunci: String): PendingIntent {
        val buka = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_url", url); putExtra("notif_id", idSistem); putExtra("os_id", idServer); putExtra("kunci_notif", kunci)
        }
        // The request-code scheme matches bukaHalaman's, so the same URL and id would resolve to
        // the same PendingIntent.
        return PendingIntent.getActivity(ctx, (url + idSistem).hashCode(), buka,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    // Aksi ACC / Tolak permintaan admin
    private fun aksiAcc(ctx: Context, act: String, judul: String, jenis: String, reqId: String, idSistem: Int, idServer: String, kunci: String): NotificationCompat.Action {
        val inten = Intent(ctx, AksiNotifChat::class.java).apply {
            action = act; putExtra("jenis", jenis); putExtra("req_id", reqId)
            putExtra("notif_id", idSistem); putExtra("os_id", idServer); putExtra("kunci_notif", kunci)
        }
        // Including the action in the hash keeps ACC and Tolak for the same request as two
        // separate PendingIntents.
        val pi = PendingIntent.getBroadcast(ctx, (act + jenis + reqId).hashCode(), inten,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Action.Builder(null, judul, pi).build()
    }

    // Aksi chat; dengan input berarti balas inline (RemoteInput)
    private fun aksi(ctx: Context, act: String, judul: String, idPengirim: String, idSistem: Int, input: Boolean, idServer: String, kunci: String): NotificationCompat.Action {
        val inten = Intent(ctx, AksiNotifChat::class.java).apply {
            action = act
            putExtra("user_id", idPengirim)
            putExtra("notif_id", idSistem); putExtra("os_id", idServer); putExtra("kunci_notif", kunci)
        }
        // The reply action must be mutable because the system writes the typed text into its
        // intent; the other actions stay immutable.
        val flagPi = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (input) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE)
        // The same sender and action reuse one PendingIntent, and FLAG_UPDATE_CURRENT refreshes
        // its notif_id and key.
        val pi = PendingIntent.getBroadcast(ctx, (act + idPengirim).hashCode(), inten, flagPi)
        val a = NotificationCompat.Action.Builder(null, judul, pi)
        if (input) {
            // The reply text is delivered under the key balasan in the RemoteInput results.
            val masukan = RemoteInput.Builder("balasan").setLabel("Balas").build()
            a.addRemoteInput(masukan)
        }
        return a.build()
    }

    // Ambil frame video (sekitar detik ke-1) untuk pratinjau notifikasi
    private fun frameVideo(url: String): android.graphics.Bitmap? {
        val mmr = android.media.MediaMetadataRetriever()
        val b = runCatching {
            mmr.setDataSource(url, HashMap())
            // The time is in microseconds, so 1_000_000 means 1 s. CLOSEST_SYNC returns the
            // nearest keyframe rather than the exact frame.
            mmr.getFrameAtTime(1_000_000L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        }.getOrNull()
        // Release runs in its own runCatching, so it is attempted even when fetching the frame
        // failed.
        runCatching { mmr.release() }
        return b
    }

    private fun idDariTautan(tautan: String?): String {
        if (tautan.isNullOrBlank()) return ""
        // Returns the digits after the first user_id= or uid= in the link. For example,
        // "chat.php?uid=42&x=1" gives "42"; a link with neither key gives an empty string.
        val cocok = Pattern.compile("(?:user_id|uid)=(\\d+)").matcher(tautan)
        return if (cocok.find()) cocok.group(1) ?: "" else ""
    }


    // Kecilkan gambar yang lebih lebar dari 720 px
    private fun kecilkan(src: android.graphics.Bitmap): android.graphics.Bitmap {
        val maks = 720
        // Images 720 px wide or narrower are returned unchanged, so the caller may get back the
        // same object.
        if (src.width <= maks) return src
        // A 1440×900 image scales by 0.5 to 720×450. The minimum of 1 protects extremely wide
        // images from a zero height.
        val tinggi = (src.height * (maks.toFloat() / src.width)).toInt().coerceAtLeast(1)
        val keluar = android.graphics.Bitmap.createScaledBitmap(src, maks, tinggi, true)
        // Once a new bitmap exists, the source is recycled, so callers must not touch src
        // afterwards.
        if (keluar != src) src.recycle()
        return keluar
    }

    // Potong gambar menjadi lingkaran 256x256
    private fun lingkaran(src: android.graphics.Bitmap): android.graphics.Bitmap {
        val ukur = 256
        // The image is stretched to a 256×256 square without keeping its aspect ratio.
        val gambar = android.graphics.Bitmap.createScaledBitmap(src, ukur, ukur, true)
        val keluar = android.graphics.Bitmap.createBitmap(ukur, ukur, android.graphics.Bitmap.Config.ARGB_8888)
        val kanvas = android.graphics.Canvas(keluar)
        val cat = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        val r = ukur / 2f
        kanvas.drawCircle(r, r, r, cat)
        // SRC_IN keeps the avatar's pixels only where the opaque circle was drawn, with radius 128
        // around (128, 128).
        cat.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
        kanvas.drawBitmap(gambar, 0f, 0f, cat)
        // Only the scaled copy is recycled; the caller's original bitmap is left alone.
        if (gambar != src) gambar.recycle()
        return keluar
    }

    /**
     * Any connection, stream or decode failure becomes null. decodeStream also returns null when
     * the body is not an image.
     */
    private fun unduh(link: String): android.graphics.Bitmap? = runCatching {
        val koneksi = URL(link).openConnection() as HttpURLConnection
        koneksi.connectTimeout = 4000
        koneksi.readTimeout = 4000
        koneksi.instanceFollowRedirects = true
        koneksi.inputStream.use { BitmapFactory.decodeStream(it) }
    }.getOrNull()
}
