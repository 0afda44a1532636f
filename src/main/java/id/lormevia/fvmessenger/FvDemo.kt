/*
 * Exposes JembatanDemo's dira and saldo to the demo page's JavaScript unchanged.
 */
package id.lormevia.fvmessenger

import android.webkit.JavascriptInterface

/* Penghubung halaman demo ke JembatanDemo. */
class FvDemo(private val inti: JembatanDemo) {
    @JavascriptInterface fun dira(body: String): String = inti.dira(body)
    @JavascriptInterface fun saldo(): Int = inti.saldo()
}
