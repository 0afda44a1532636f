/*
 * Handles notification button broadcasts. The action string selects one of these: send a reply,
 * mark a chat read, mute a user, approve or reject an admin or top-up request, or only refresh the
 * badge. onReceive first records the notification as closed and, for every action except the
 * badge, cancels it. It then calls goAsync and does the network work on a new thread, finishing
 * the pending result in finally. Each request goes through pos, which attaches the WebView session
 * cookie. Muted users are kept in SharedPreferences fv_bisukan under the key ids.
 */
package id.lormevia.fvmessenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import notification.NotificationCanceller
import notification.ReplyInput

/**
 * Aksi tombol notifikasi: balas, tandai baca, bisukan, serta acc/tolak admin dan top-up. Aksi dikerjakan
 * DI BACKGROUND lewat HTTP dengan cookie sesi yang diambil dari CookieManager WebView.
 */
class AksiNotifChat : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra becomes an empty string or 0. An empty userId skips the user actions,
        // and notifId 0 skips the early cancel.
        val userId = intent.getStringExtra("user_id") ?: ""
        val notifId = intent.getIntExtra("notif_id", 0)
        val osId = intent.getStringExtra("os_id") ?: ""
        // Tandai notif ini sudah ditutup paling dulu — sebelum cabang aksi mana pun.
        tandaiNotifTutup(context, osId, intent.getStringExtra("kunci_notif") ?: "")
        if (intent.action != BADGE && notifId != 0) NotificationCanceller(context).cancel(notifId)
        // goAsync keeps the broadcast pending after onReceive returns, and result.finish in
        // finally releases it even when a branch throws.
        val result = goAsync()
        Thread { try {
            // The badge action refreshes the badge and returns early, skipping the cancel and
            // refresh at the end.
            if (intent.action == BADGE) { perbaruiBadge(context); return@Thread }
            when (intent.action) {
                BALAS -> {
                    val teks = ReplyInput.getResults(intent)?.getCharSequence("balasan")?.toString()?.trim() ?: ""
                    if (userId.isNotBlank() && teks.isNotBlank()) kirim(userId, teks)
                }
                BACA -> if (userId.isNotBlank()) baca(userId)
                BISU -> {
                    // Tandai userId di daftar bisukan.
                    if (userId.isNotBlank()) bisukan(context, userId)
                }
                TOLAK_ADMIN, TOPUP_TOLAK, ACC_ADMIN, TOPUP_ACC -> {
                    // A missing or non-numeric req_id becomes 0, which skips both request kinds.
                    val reqId = intent.getStringExtra("req_id")?.toIntOrNull() ?: 0
                    if (intent.action == ACC_ADMIN || intent.action == TOLAK_ADMIN) {
                        val jenis = intent.getStringExtra("jenis") ?: ""
                        if (reqId > 0 && jenis.isNotBlank()) {
                            val aksi = if (intent.action == ACC_ADMIN) "acc" else "tolak"
                            pos("https://messenger.example/aksi_acc_admin.php?jenis=" +
                                URLEncoder.encode(jenis, "UTF-8") + "&id=" + reqId + "&aksi=" + aksi, null)
                        }
                    } else if (reqId > 0) {
                        // jenis equal to live selects the live top-up endpoint. Any other value,
                        // including none, uses admin_topup_del.php.
                        val jalur = if (intent.getStringExtra("jenis") == "live") "admin_topuplive.php" else "admin_topup_del.php"
                        val aksi = if (intent.action == TOPUP_ACC) "approve" else "reject"
                        pos("https://messenger.example/$jalur?action=$aksi&id=$reqId&tab=pending", null)
                    }
                }
            }
            // Cancels the notification again once the request has finished, then refreshes the
            // badge.
            NotificationCanceller(context).cancel(notifId)
            perbaruiBadge(context)
        } finally { result.finish() } }.start()
    }

    /** Request ke urlFull dengan Cookie sesi: POST x-www-form-urlencoded bila body ada, selain itu GET. */
    private fun pos(urlFull: String, body: String?) {
        // Any failure while reading the cookie yields an empty string, and then no Cookie header
        // is sent.
        val cookie = runCatching { CookieManager.getInstance().getCookie("https://messenger.example/") }
            .getOrNull() ?: ""
        val c = URL(urlFull).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 8000
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", "Messenger")
        if (cookie.isNotBlank()) c.setRequestProperty("Cookie", cookie)
        // A failure (offline, a timeout) is dropped here, so the caller still cancels and updates the badge.
        runCatching {
            if (body != null) {
                c.requestMethod = "POST"; c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                // The body is written as UTF-8 bytes. Callers pass URL-encoded text.
                c.outputStream.use { os -> os.write(body.toByteArray()) }
            }
            // Reading the whole response lets the request complete. The bytes are then discarded.
            c.inputStream.use { it.readBytes() }
        }
        c.disconnect()
    }

    private fun kirim(receiverId: String, pesan: String) {
        pos("https://messenger.example/kirim_pesan.php",
            "receiver_id=" + URLEncoder.encode(receiverId, "UTF-8") + "&pesan=" + URLEncoder.encode(pesan, "UTF-8"))
    }

    private fun baca(receiverId: String) {
        pos("https://messenger.example/ambil_pesan.php?receiver_id=" + URLEncoder.encode(receiverId, "UTF-8"), null)
    }

    companion object {
        const val BADGE = "id.example.messenger.BADGE"
        const val BALAS = "id.example.messenger.BALAS"
        const val BACA = "id.example.messenger.BACA"
        const val BISU = "id.example.messenger.BISU"
        const val TOLAK_ADMIN = "id.example.messenger.TOLAK_ADMIN"
        const val TOPUP_TOLAK = "id.example.messenger.TOPUP_TOLAK"
        const val ACC_ADMIN = "id.example.messenger.ACC_ADMIN"
        const val TOPUP_ACC = "id.example.messenger.TOPUP_ACC"

        /** Apakah userId ada di daftar yang di-"bisukan". */
        fun dibisukan(ctx: Context, userId: String): Boolean {
            // Blank ids are never reported as muted.
            if (userId.isBlank()) return false
            return ctx.getSharedPreferences("fv_bisukan", Context.MODE_PRIVATE)
                .getStringSet("ids", emptySet())?.contains(userId) == true
        }

        fun bisukan(ctx: Context, userId: String) {
            val p = ctx.getSharedPreferences("fv_bisukan", Context.MODE_PRIVATE)
            // The stored set is copied before adding, because the set returned by getStringSet
            // must not be modified in place.
            val set = (p.getStringSet("ids", emptySet()) ?: emptySet()).toMutableSet()
            set += userId
            p.edit().putStringSet("ids", set).apply()
        }
    }
}
