/*
 * Drives MainActivity's loading state from WebView navigation events. onPageStarted shows the
 * loader with a timeout. onPageFinished clears that timeout and branches: demo asset pages get the
 * demo script, error pages or a set muatGagal flag go to gagalMuat, and http pages are checked for
 * error text before selesaiOnline. Finished pages are also searched for a numeric user id for
 * OneSignal, and some URLs receive extra injected scripts.
 */
package id.lormevia.fvmessenger

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import com.onesignal.OneSignal
import kotlinx.coroutines.launch

class MainActivityWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Cancels the timeout scheduled in onPageStarted, so lepasPemuat does not fire for a page
        // that has already finished.
        activity.handler.removeCallbacks(activity.lepasPemuat)
        val u = url ?: ""
        if (u.startsWith("file:///android_asset/demo/")) {
            activity.sedangDemo = true
            activity.halamanSiap = true
            activity.pemuat.visibility = View.GONE
            activity.layarOffline.visibility = View.GONE
            activity.web.visibility = View.VISIBLE
            view?.evaluateJavascript(MainActivity.SKRIP_DEMO, null)
        } else if (activity.muatGagal || u.contains("chrome-error") || u.contains("chromewebdata")) {
            activity.gagalMuat()
        } else if (u.startsWith("http") && view != null) {
            // Periksa isi halaman; kalau berisi pesan galat jaringan, anggap gagal muat.
            view.evaluateJavascript("(function(){var t=((document.title||'')+' '+(document.body?document.body.innerText:'')).slice(0,500);return /tidak tersedia|ERR_|webpage not available|net::ERR/i.test(t)?'1':'0';})()") { hasil ->
                if (hasil != null && hasil.contains("1")) { activity.muatGagal = true; activity.gagalMuat() } else activity.selesaiOnline(view, u)
            }
        }
        // Ambil ID pengguna dari halaman; kalau berupa angka, masuk ke OneSignal
        // dan minta izin notifikasi bila belum ada.
        view?.evaluateJavascript(MainActivity.CARI_PENGGUNA) { hasil ->
            val id = hasil?.trim()?.trim('"') ?: ""
            // For example, "12345" from the page is trimmed to 12345 and logged in, while an empty
            // or non-numeric result is skipped.
            if (id.isNotEmpty() && id.all { it.isDigit() }) {
                OneSignal.login(id)
                if (!OneSignal.Notifications.permission) {
                    // requestPermission is a suspend call, so it runs inside the activity's
                    // lifecycle scope.
                    activity.lifecycleScope.launch { OneSignal.Notifications.requestPermission(true) }
                }
            }
        }
        if (u.contains("chat.php")) {
            // The raw resource geser is read again on every finished chat.php page and injected as
            // a script.
            val geser = activity.resources.openRawResource(R.raw.geser).bufferedReader().use { it.readText() }
            view?.evaluateJavascript(geser, null)
        }
        if (u.contains("mp3.php") || u.contains("musik.php")) view?.evaluateJavascript(MainActivity.SUNTIK_MUSIK, null)
        activity.segarkanKaki()
        if (u.contains("jejaring.example")) {
            // Tutup notifikasi yang terkait halaman ini dan simpan cookie.
            tutupNotifHalaman(activity, u)
            CookieManager.getInstance().flush()
            // Jalankan skrip detail status di halaman.
            view?.evaluateJavascript(MainActivity.DETAIL_STATUS, null)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if ((url ?: "").startsWith("http")) {
            activity.halamanSiap = false
            // The loader stays hidden while the offline screen is showing. Otherwise a new
            // lepasPemuat run is scheduled 12000 ms later, replacing any earlier one.
            if (activity.layarOffline.visibility != View.VISIBLE) {
                activity.pemuat.visibility = View.VISIBLE
                activity.handler.removeCallbacks(activity.lepasPemuat)
                activity.handler.postDelayed(activity.lepasPemuat, 12000)
            }
        }
    }

    override fun onReceivedError(view: WebView?, code: Int, desc: String?, failingUrl: String?) {
        activity.muatGagal = true
        activity.gagalMuat()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val scheme = uri.scheme ?: ""
        // Schemes other than file, http and https are handed to an external activity. If no app
        // handles them, the error is ignored and the WebView still stays on the current page.
        if (scheme != "file" && scheme != "http" && scheme != "https") {
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (e: Throwable) { }
            return true
        }
        val asli = uri.toString()
        val baru = activity.rapikan(asli)
        return if (baru != asli) {
            // When rapikan changes the URL, the cookie stored for the old URL is sent as a header
            // with the new one. Returning true cancels the original load.
            val cookie = CookieManager.getInstance().getCookie(asli)
            if (!cookie.isNullOrBlank())
                view.loadUrl(baru, mapOf("Cookie" to cookie))
            else view.loadUrl(baru)
            true
        } else false
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource failures are ignored; only a main-frame error marks the page as failed.
        if (!request.isForMainFrame) return
        activity.muatGagal = true
        activity.gagalMuat()
    }
}
