package id.lormevia.fvmessenger

import android.Manifest.permission.*
import android.app.*
import android.content.Intent
import android.net.*
import android.webkit.*
import android.widget.Button
import com.onesignal.OneSignal
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.util.concurrent.TimeUnit

@Implements(WebView::class)
class RekamWeb : ShadowWebView() {
    val skrip = mutableListOf<Pair<String, ValueCallback<String>?>>()
    @Implementation override fun evaluateJavascript(s: String, c: ValueCallback<String>?) { skrip += s to c }
}

// Robolectric has no WebView provider: Chromium's parseResult
@Implements(WebChromeClient.FileChooserParams::class)
class PilihBerkas {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(k: Int, i: Intent?) = i?.data?.takeIf { k == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RekamWeb::class, PilihBerkas::class])
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    private val j = "https://jejaring.example/"
    private val p = j + "s.php?id=3"
    private val o = "https://obrolan.example/"

    @Before fun setUp() { SitusUji.mulai(); PushOpen.urlOpener = null; PushOpen.pendingUrl = null }

    private fun launch(i: Intent = Intent()) = Robolectric.buildActivity(MainActivity::class.java, i).setup()
    private fun loaded(a: MainActivity) = shadowOf(a.web).lastLoadedUrl
    private fun wc(a: MainActivity) = shadowOf(a.web).webViewClient
    private fun yes() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }
    private fun tap(a: MainActivity, t: String) = (0..3).map(a.layarOffline::getChildAt).first { (it as? Button)?.text == t }.performClick()

    // page finishes url; error check says cek, user id "42"
    private fun selesai(a: MainActivity, url: String, cek: String = "\"0\""): List<String> {
        val r = (shadowOf(a.web) as RekamWeb).skrip.apply { clear() }
        wc(a).onPageFinished(a.web, url)
        r.toList().forEach { (s, c) -> c?.onReceiveValue(if (s == MainActivity.CARI_PENGGUNA) "\"42\"" else cek) }
        return r.map { it.first }
    }

    private fun req(u: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = main
        override fun isRedirect() = false; override fun hasGesture() = true
        override fun getMethod() = "GET"; override fun getRequestHeaders() = mapOf<String, String>()
    }

    @Test fun launchShowsHomeWithLoaderInterfacesAndNetworkCallback() {
        val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, i.component?.className)
        val a = launch(i).get()
        assertEquals(j, loaded(a))
        a.lepasPemuat.run()
        wc(a).onPageStarted(a.web, j, null)
        assertTrue(a.pemuat.isShown)
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS)
        assertFalse(a.pemuat.isShown)
        for (n in "FvDemo FvUlar FvOlym FvCantik FvCapit FvMusik".split(" "))
            assertEquals(n, shadowOf(a.web).getJavascriptInterface(n)?.javaClass?.simpleName)
        assertTrue(shadowOf(cm).networkCallbacks.single() is JaringanCallback)
        assertTrue(CAMERA in shadowOf(a).lastRequestedPermission.requestedPermissions)
    }

    @Test fun finishedOnlinePageLogsUserInAndRunsPageScripts() {
        OneSignal.login("")
        val a = launch().get()
        ingatNotif(a, 5, "os5", "", o + "s.php?id=3")
        val s = selesai(a, "$p#k9")
        assertFalse(a.pemuat.isShown)
        assertEquals("42", OneSignal.externalId)
        assertTrue(POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        assertTrue(MainActivity.DETAIL_STATUS in s && notifSudahTutup(a, "os5", ""))
        val geser = a.resources.openRawResource(R.raw.geser).reader().readText()
        val chat = selesai(a, o + "chat.php?u=1")
        assertTrue(geser in chat && MainActivity.DETAIL_STATUS !in chat)
        val musik = selesai(a, o + "mp3.php")
        assertTrue(MainActivity.SUNTIK_MUSIK in musik && geser !in musik)
    }

    @Test fun failedLoadShowsOfflineScreenAndRetryReloadsLastPage() {
        val a = launch().get()
        selesai(a, p)
        val e = object : WebResourceError() { override fun getErrorCode() = -2; override fun getDescription() = "x" }
        wc(a).onReceivedError(a.web, req(o + "a.js", false), e)
        assertFalse(a.layarOffline.isShown)
        wc(a).onReceivedError(a.web, req(o + "b.php"), e)
        selesai(a, o + "b.php")
        assertTrue(a.layarOffline.isShown)
        shadowOf(cm).networkCallbacks.single().onAvailable(cm.activeNetwork!!)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        tap(a, "Coba lagi")
        assertEquals(p, loaded(a))
        selesai(a, p)
        assertFalse(a.layarOffline.isShown)
        selesai(a, o + "c.php", "\"1\"")
        assertTrue(a.layarOffline.isShown)
    }

    @Test fun lostNetworkShowsOfflineAndReturnDuringDemoOffersReload() {
        val a = launch().get()
        val cb = shadowOf(cm).networkCallbacks.single()
        a.web.loadUrl(p)
        selesai(a, p)
        cb.onLost(cm.activeNetwork!!)
        assertTrue(a.layarOffline.isShown)
        tap(a, "Main demo")
        assertEquals(MainActivity.DEMO, loaded(a))
        assertTrue(MainActivity.SKRIP_DEMO in selesai(a, MainActivity.DEMO))
        cb.onAvailable(cm.activeNetwork!!)
        yes()
        assertEquals(p, loaded(a))
    }

    @Test fun linksOpenOutsideOrMoveToHttpsWithCookies() {
        val a = launch().get()
        assertTrue(wc(a).shouldOverrideUrlLoading(a.web, req("tel:0812")))
        with(shadowOf(app).nextStartedActivity) { assertEquals(Intent.ACTION_VIEW to "tel:0812", action to dataString) }
        CookieManager.getInstance().setCookie("http://jejaring.example/x", "sid=ab")
        assertTrue(wc(a).shouldOverrideUrlLoading(a.web, req("http://jejaring.example/x")))
        assertEquals(j + "x", loaded(a))
        assertEquals("sid=ab", shadowOf(a.web).lastAdditionalHttpHeaders["Cookie"])
        for (u in listOf(p, "http://lain.example/"))
            assertFalse(wc(a).shouldOverrideUrlLoading(a.web, req(u)))
    }

    @Test fun fileChooserHandsPickedFileOrNullToPage() {
        val a = launch().get()
        val got = mutableListOf<List<Uri>?>()
        val uri = Uri.parse("content://x/1")
        for (k in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, { got += it?.toList() }, null))
            with(shadowOf(a)) { receiveResult(nextStartedActivityForResult.intent, k, Intent().setData(uri)) }
        }
        assertEquals(listOf(listOf(uri), null), got)
    }

    @Test fun locationOnlyWithAppPermissionAndMediaAfterUserAllows() {
        val cc = shadowOf(launch().get().web).webChromeClient
        val izin = mutableListOf<Boolean>()
        val cb = GeolocationPermissions.Callback { _, ok, _ -> izin += ok }
        cc.onGeolocationPermissionsShowPrompt(p, cb)
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        cc.onGeolocationPermissionsShowPrompt(p, cb)
        assertEquals(listOf(false, true), izin)
        var diberi = false
        cc.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(p)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(r: Array<String>) { diberi = r.single() == RESOURCE_VIDEO_CAPTURE }
            override fun deny() {}
        })
        assertFalse(diberi)
        yes()
        assertTrue(diberi)
    }

    @Test fun notificationIntentAndPushOpenLoadTheirAddress() {
        val nm = app.getSystemService(NotificationManager::class.java)
        nm.notify(7, Notification())
        val ctl = launch(Intent().putExtra("open_url", o + "b.php")
            .putExtra("notif_id", 7).putExtra("os_id", "os7").putExtra("kunci_notif", "k7"))
        assertEquals(o + "b.php", loaded(ctl.get()))
        assertNull(shadowOf(nm).getNotification(7))
        assertTrue(notifSudahTutup(app, "os7", "") && notifSudahTutup(app, "", "k7"))
        ctl.newIntent(Intent().putExtra("open_url", o + "c.php"))
        assertEquals(o + "c.php", loaded(ctl.get()))
        ctl.destroy()
        PushOpen.openUrl(o + "d.php")
        val a = launch().get()
        assertEquals(o + "d.php", loaded(a))
        assertNull(PushOpen.pendingUrl)
        PushOpen.open(15, "x")
        assertEquals(o + "daftar_chat.php?user_id=15", loaded(a))
    }
}
