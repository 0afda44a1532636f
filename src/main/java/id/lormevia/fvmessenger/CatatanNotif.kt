package id.lormevia.fvmessenger

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import notification.NotificationCanceller
import org.json.JSONObject

// Catatan notifikasi yang dipasang dan yang sudah ditutup, serta angka badge peluncur.

private const val CATATAN = "fv_notif"
private const val TUTUP = "fv_notif_tutup"
/** Kunci yang sama dalam 10 menit dianggap kiriman ganda dari push yang sama. */
private const val MASA_KUNCI = 10 * 60 * 1000L

/** Ingat notifikasi yang dipasang: id OneSignal, kunci dan tautannya. */
fun ingatNotif(ctx: Context, notifId: Int, osId: String, kunci: String, url: String) {
    val isi = JSONObject().put("os", osId).put("kunci", kunci).put("url", url)
    ctx.getSharedPreferences(CATATAN, Context.MODE_PRIVATE).edit().putString(notifId.toString(), isi.toString()).apply()
}

/** Tandai id OneSignal dan kunci sudah ditutup (yang kosong dilewati), dengan waktunya. */
fun tandaiNotifTutup(ctx: Context, osId: String, kunci: String) {
    val e = ctx.getSharedPreferences(TUTUP, Context.MODE_PRIVATE).edit()
    val kini = System.currentTimeMillis()
    if (osId.isNotBlank()) e.putLong("os:$osId", kini)
    if (kunci.isNotBlank()) e.putLong("kunci:$kunci", kini)
    e.apply()
}

/** Id OneSignal yang ditutup tetap tertutup; kunci hanya selama 10 menit. */
fun notifSudahTutup(ctx: Context, osId: String, kunci: String): Boolean {
    val p = ctx.getSharedPreferences(TUTUP, Context.MODE_PRIVATE)
    if (osId.isNotBlank() && p.contains("os:$osId")) return true
    if (kunci.isBlank()) return false
    val waktu = p.getLong("kunci:$kunci", -1L)
    return waktu >= 0 && System.currentTimeMillis() - waktu < MASA_KUNCI
}

/** Tutup notifikasi yang tautannya menuju halaman ini (jalur dan query sama; host boleh beda). */
fun tutupNotifHalaman(ctx: Context, url: String) {
    val halaman = Uri.parse(url)
    val p = ctx.getSharedPreferences(CATATAN, Context.MODE_PRIVATE)
    val lupakan = p.edit()
    var ada = false
    for ((id, nilai) in p.all) {
        val c = runCatching { JSONObject(nilai as String) }.getOrNull() ?: continue
        val tautan = c.optString("url")
        val u = Uri.parse(tautan)
        if (tautan.isBlank() || u.path != halaman.path || u.query != halaman.query) continue
        id.toIntOrNull()?.let { NotificationCanceller(ctx).cancel(it) }
        tandaiNotifTutup(ctx, c.optString("os"), c.optString("kunci"))
        lupakan.remove(id)
        ada = true
    }
    lupakan.apply()
    if (ada) perbaruiBadge(ctx)
}

/** Kirim angka badge ke peluncur; bawaan: jumlah notifikasi aplikasi yang tampil sekarang. */
fun perbaruiBadge(
    ctx: Context,
    total: Int = ctx.getSystemService(NotificationManager::class.java)?.activeNotifications?.size ?: 0
) {
    val peluncur = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.component?.className ?: return
    ctx.sendBroadcast(Intent("android.intent.action.BADGE_COUNT_UPDATE")
        .putExtra("badge_count", total)
        .putExtra("badge_count_package_name", ctx.packageName)
        .putExtra("badge_count_class_name", peluncur))
}

/** Angka di notifikasi, dan jumlah pesan Xiaomi (extraNotification) bila sistemnya punya. */
fun pasangBadgeNotifikasi(notif: Notification, total: Int) {
    notif.number = total
    runCatching {
        val ekstra = notif.javaClass.getDeclaredField("extraNotification").get(notif)
        ekstra.javaClass.getDeclaredMethod("setMessageCount", Int::class.javaPrimitiveType).invoke(ekstra, total)
    }
}
