/*
 * Runs the app's push handling end to end: OneSignal.deliver hands a push built from JSON to the
 * app's notification extension, OneSignal.click plays a tap, and each notification action is fired
 * by sending its pending intent. Posted notifications, channels and badge broadcasts are read
 * through Robolectric's shadows, while every request the app makes to the site is captured by
 * SitusUji and checked for method, host, cookie, query and body. The call screen PanggilanMasuk is
 * started from the intents a call notification carries, and the main looper is driven by hand to
 * run its timeout.
 */
package id.lormevia.fvmessenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import com.onesignal.OneSignal
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotifikasiTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Recomputed on each read, so a saved size can be compared with later broadcasts; only badge
     * count updates are kept.
     */
    private val lebar get() = shadowOf(app).broadcastIntents.filter { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }

    @Before fun setUp() = SitusUji.mulai()

    @After fun tearDown() {
        PushOpen.urlOpener = null; PushOpen.pendingUrl = null; Dering.stop()
        // An action's background work must end here, or its badge broadcast lands in the next test.
        tunggu { Thread.getAllStackTraces().values.none { s -> s.any { it.className.startsWith(AksiNotifChat::class.java.name) } } }
    }

    /**
     * data becomes the push's additional data; the large icon is always null here.
     */
    private fun push(data: String, os: String = "os1", aid: Int = 5, title: String? = "Budi", body: String? = "Halo", url: String? = null) =
        OneSignal.Push(os, aid, title, body, url, null, JSONObject(data))

    /**
     * Answers whether the app's extension called preventDefault.
     */
    private fun kirim(data: String, os: String = "os1", aid: Int = 5) = OneSignal.deliver(app, push(data, os, aid))

    private fun judul(n: Notification) = n.actions?.map { it.title.toString() } ?: emptyList()

    private fun buka(n: Notification) = shadowOf(n.contentIntent).savedIntent.getStringExtra("open_url")

    /**
     * Sends the action's pending intent with a fill-in Intent; for a reply, the text is stored
     * under the first remote input's result key, the way typed replies arrive. Idling the main
     * looper afterwards lets the receiver run before the test checks anything.
     */
    private fun tekan(n: Notification, t: String, balasan: String? = null) {
        val a = n.actions.first { it.title == t }
        val isi = Intent()
        if (balasan != null) RemoteInput.addResultsToIntent(a.remoteInputs, isi,
            Bundle().apply { putCharSequence(a.remoteInputs[0].resultKey, balasan) })
        a.actionIntent.send(app, 0, isi)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every TextView under v, depth-first; buttons are included since they are TextViews.
     */
    private fun tombol(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { tombol(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Posts a video call from Ani with call id 12 and returns its notification.
     */
    private fun panggilan(): Notification {
        kirim("""{"type":"panggilan","call_id":"12","name":"Ani","jenis":"video"}""")
        return nm.getNotification(640012)
    }

    /**
     * The default argument posts a new call each time it is evaluated and opens the screen through
     * that notification's full-screen intent.
     */
    private fun layar(i: Intent = shadowOf(panggilan().fullScreenIntent).savedIntent) =
        Robolectric.buildActivity(PanggilanMasuk::class.java, i).setup().get()

    @Test fun appStartCreatesChannelsAndTapsRouteToGalleryLinkGameOrChat() {
        // Starting the app alone must have created exactly these four message channels.
        assertEquals(setOf("pesan_bunyi_v3", "pesan_suara_v3", "pesan_getar_v3", "pesan_senyap_v3"),
            nm.notificationChannels.map { (it as NotificationChannel).id }.toSet())
        val dibuka = mutableListOf<String>()
        PushOpen.urlOpener = { dibuka += it }
        // Each tap runs the click listeners; the URL they pass to the opener is returned.
        fun tap(data: String, url: String? = null): String {
            OneSignal.click(app, push(data, url = url)); return dibuka.last()
        }
        // A gallery push opens the camera gallery page even when it has its own launch URL, while
        // a game push prefers the launch URL and falls back to the game page only without one.
        assertEquals("https://app.example/galeri_kamera.php", tap("""{"type":"galeri"}""", "https://x.example/a"))
        assertEquals("https://x.example/a", tap("""{"type":"ular"}""", "https://x.example/a"))
        assertEquals("https://obrolan.example/ular/index.php", tap("""{"type":"ular"}"""))
        assertEquals("https://obrolan.example/daftar_chat.php?user_id=15", tap("""{"user_id":"15"}"""))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test fun chatPushPostsNotificationWithAvatarActionsSettingsChannelAndBadge() {
        // Every request, the avatar download included, is answered with this 9×9 PNG.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888)
            .compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        SitusUji.jawab = { SitusUji.Jawaban(200, png) }
        // With suara off in fv_ui, the message is expected on pesan_getar_v3.
        app.getSharedPreferences("fv_ui", 0).edit().putBoolean("suara", false).commit()
        assertTrue(kirim("""{"user_id":"7","name":"Budi","avatar":"https://cdn.example/a.png"}"""))
        val n = nm.getNotification(7)
        assertNotNull(n.getLargeIcon())
        assertEquals("Budi", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Halo", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("pesan_getar_v3", n.channelId)
        assertEquals(listOf("Balas", "Tandai sudah dibaca", "Bisukan"), judul(n))
        assertEquals("https://aplikasi.example/daftar_chat.php?user_id=7", buka(n))
        // The first unread message sets both the notification count and the badge broadcast to 1.
        assertEquals(1, n.number)
        val b = lebar.last()
        assertEquals(1, b.getIntExtra("badge_count", -1))
        assertEquals(MainActivity::class.java.name, b.getStringExtra("badge_count_class_name"))
    }

    @Test fun mutedOrClosedPushIsNotPosted() {
        AksiNotifChat.bisukan(app, "7")
        kirim("""{"user_id":"7"}""")
        assertNull(nm.getNotification(7))
        kirim("""{"user_id":"8"}""", "os2")
        // Dismissing user 8's notification fires its delete intent; the wait expects two badge
        // broadcasts, one from posting and one from the dismissal.
        nm.getNotification(8).deleteIntent.send()
        tunggu { lebar.size == 2 }
        app.getSystemService(NotificationManager::class.java).cancel(8)
        // After the dismissal, both a repeat of push os2 and a new push os3 for the same user stay
        // hidden.
        kirim("""{"user_id":"8"}""", "os2")
        kirim("""{"user_id":"8"}""", "os3")
        assertNull(nm.getNotification(8))
        val p = app.getSharedPreferences("fv_notif_tutup", 0)
        val e = p.edit()
        // Moves each stored kunci: time 601,000 ms into the past; after that the already seen id
        // os2 is still dropped, while the new id os3 is posted.
        p.all.keys.filter { it.startsWith("kunci:") }.forEach { e.putLong(it, System.currentTimeMillis() - 601_000) }
        e.commit()
        kirim("""{"user_id":"8"}""", "os2")
        assertNull(nm.getNotification(8))
        kirim("""{"user_id":"8"}""", "os3")
        assertNotNull(nm.getNotification(8))
    }

    @Test fun adminTopUpAndGamePushesGetTheirOwnActionsAndLinks() {
        val url = "https://aplikasi.example/tinjau.php?id=3"
        // An admin approval push offers ACC and Tolak and opens the url from its data.
        kirim("""{"type":"acc_admin","jenis":"foto","req_id":"3","url":"$url"}""")
        val acc = nm.allNotifications.single()
        assertEquals(listOf("ACC", "Tolak"), judul(acc))
        assertEquals(url, buka(acc))
        kirim("""{"type":"topup_admin","jenis":"live","req_id":"17"}""", "os2")
        assertEquals(listOf("ACC", "Tolak", "Tinjau"), judul(nm.getNotification(950017)))
        kirim("""{"type":"topup_admin","jenis":"koin","req_id":"4"}""", "os3")
        assertNotNull(nm.getNotification(770004))
        // A game push with no title or body gets the title Ular Tangga, no actions and the game
        // page as its link.
        OneSignal.deliver(app, push("""{"type":"ular","user_id":"9"}""", "os4", 41, null, null))
        val ular = nm.getNotification(41)
        assertEquals("Ular Tangga", ular.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(emptyList<String>(), judul(ular))
        assertEquals("https://aplikasi.example/ular/index.php", buka(ular))
        OneSignal.deliver(app, push("""{"type":"ular"}""", "os5", 42, null, null, "https://x.example/b"))
        assertEquals("https://aplikasi.example/ular/index.php", buka(ular))
    }

    @Test fun callPushPostsFullScreenNotificationAndRings() {
        // The ringtone resource needs media info before ShadowMediaPlayer can prepare it; the
        // create listener keeps the player so its looping playback can be checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.dering}"), ShadowMediaPlayer.MediaInfo(1000, 0))
        var dering: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { mp, _ -> dering = mp }
        val n = panggilan()
        assertEquals("panggilan_v1", n.channelId)
        assertEquals("Ani", n.extras.getString(Notification.EXTRA_TITLE))
        assertNotNull(n.fullScreenIntent)
        assertEquals(listOf("Tolak", "Angkat"), judul(n))
        assertTrue(dering!!.isPlaying && dering!!.isLooping)
    }

    @Test fun notificationActionsReplyMuteRejectAndApproveThroughTheSite() {
        // The session cookie for the site host, which the reply request must carry.
        CookieManager.getInstance().setCookie("https://messenger.example/", "sesi=abc")
        kirim("""{"user_id":"7","name":"Budi"}""")
        val n = nm.getNotification(7)
        tekan(n, "Balas", " Oke ya ")
        val p = SitusUji.tunggu("/kirim_pesan.php")
        // The reply is posted as a form body with its surrounding spaces trimmed.
        assertEquals("POST messenger.example sesi=abc receiver_id=7&pesan=Oke+ya", "${p.metode} ${p.host} ${p.cookie} ${p.isi}")
        // A sent reply removes the notification, and the badge then drops to 0.
        assertNull(nm.getNotification(7))
        tunggu { lebar.last().getIntExtra("badge_count", -1) == 0 }
        // With the site refusing connections, a failed reply must still send a new badge
        // broadcast; k holds the count before it.
        SitusUji.putus = true
        val k = lebar.size
        tekan(n, "Balas", "Lagi")
        tunggu { lebar.size > k }
        SitusUji.putus = false
        tekan(n, "Bisukan")
        tunggu { AksiNotifChat.dibisukan(app, "7") }
        kirim("""{"type":"acc_admin","jenis":"foto","req_id":"3"}""", "os3")
        // Rejecting an approval request is a GET with the type, id and action in the query.
        tekan(nm.allNotifications.single(), "Tolak")
        val t = SitusUji.tunggu("/aksi_acc_admin.php")
        assertEquals("GET jenis=foto&id=3&aksi=tolak", "${t.metode} ${t.query}")
        kirim("""{"type":"topup_admin","jenis":"live","req_id":"17"}""", "os2")
        tekan(nm.getNotification(950017), "ACC")
        assertEquals("action=approve&id=17&tab=pending", SitusUji.tunggu("/admin_topuplive.php").query)
    }

    @Test fun callScreenShowsCallerAndClosesUnansweredAfter25Seconds() {
        val a = layar()
        assertTrue(tombol(a.window.decorView).map { it.text.toString() }
            .containsAll(listOf("Ani", "Panggilan video masuk", "Tolak", "Angkat")))
        // Idling the looper moves the clock: at 24 s the unanswered screen is still open, at 26 s
        // it has finished and removed the call notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24))
        assertFalse(a.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(a.isFinishing)
        assertNull(nm.getNotification(640012))
    }

    @Test fun answeringOpensCallPageOrWarnsAndRejectingCloses() {
        SitusUji.jawab = { SitusUji.Jawaban(200, """{"status":"accepted"}""".toByteArray()) }
        val a = layar()
        tombol(a.window.decorView).first { it.text == "Angkat" }.performClick()
        assertEquals("id=12&aksi=terima", SitusUji.tunggu("/jawab_panggilan.php").isi)
        tunggu { a.isFinishing }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, i.component?.className)
        assertEquals("https://obrolan.example/panggilan.php?id=12", i.getStringExtra("open_url"))

        // Clearing earlier requests keeps SitusUji.tunggu from finding the previous answer to
        // jawab_panggilan.php.
        SitusUji.mulai()
        SitusUji.jawab = { SitusUji.Jawaban(200, """{"status":"insufficient"}""".toByteArray()) }
        val angkat = panggilan().actions.first { it.title == "Angkat" }
        // Opened through the notification's Angkat action, the screen answers without a click;
        // with too few coins it shows a toast and opens nothing.
        val b = layar(shadowOf(angkat.actionIntent).savedIntent)
        tunggu { b.isFinishing }
        assertEquals("Koin tidak cukup.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(b).nextStartedActivity)

        SitusUji.mulai()
        val c = layar()
        tombol(c.window.decorView).first { it.text == "Tolak" }.performClick()
        assertEquals("id=12&aksi=tolak", SitusUji.tunggu("/jawab_panggilan.php").isi)
        tunggu { c.isFinishing }

        SitusUji.mulai()
        val n = panggilan()
        // A Tolak action intent delivered to a screen that is already open rejects the call as
        // well.
        Robolectric.buildActivity(PanggilanMasuk::class.java, shadowOf(n.fullScreenIntent).savedIntent).setup()
            .newIntent(shadowOf(n.actions[0].actionIntent).savedIntent)
        assertEquals("id=12&aksi=tolak", SitusUji.tunggu("/jawab_panggilan.php").isi)
    }
}
