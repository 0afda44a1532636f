/*
 * Exposes DemoMesin to page JavaScript. Each kirim* method runs a DemoMesin call right away and
 * sends its JSON string back later to a window callback table, keyed by the caller's id. dira and
 * saldo return their results directly.
 */
package id.lormevia.fvmessenger

import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.io.UnsupportedEncodingException
import org.json.JSONObject

// Antarmuka JavaScript untuk halaman demo; hasil dari DemoMesin dikirim
// balik ke callback di window.
class JembatanDemo(private val mesin: DemoMesin, private val web: WebView) {
    @Throws(UnsupportedEncodingException::class)
    @JavascriptInterface fun kirimOlym(id: String, body: String) {
        // For example, kirimOlym("7", body) ends up running window.__olymCb["7"](json), with the
        // result passed as a quoted JavaScript string.
        balik("__olymCb", id, mesin.slot(body, 1))
    }
    @Throws(UnsupportedEncodingException::class)
    @JavascriptInterface fun kirimUlar(id: String, query: String) {
        balik("__ularCb", id, mesin.ular(query))
    }
    @Throws(UnsupportedEncodingException::class)
    @JavascriptInterface fun kirimCantik(id: String, body: String) {
        balik("__cantikCb", id, mesin.cantik(body))
    }
    @Throws(UnsupportedEncodingException::class)
    @JavascriptInterface fun kirimCapit(id: String, body: String) {
        balik("__capitCb", id, mesin.capit(body))
    }
    @Throws(UnsupportedEncodingException::class)
    @JavascriptInterface fun dira(body: String): String = mesin.slot(body, 75)
    @JavascriptInterface fun saldo(): Int = mesin.saldo()
    private fun balik(cb: String, callId: String, json: String) {
        // Dipanggil dari thread JavaScript; evaluateJavascript dijalankan
        // lewat antrean WebView.
        val arg = JSONObject.quote(json)
        // Both callId and json go through JSONObject.quote, so any quotes or backslashes in them
        // stay inside string literals of the generated script.
        web.post { evaluateBalik(cb, JSONObject.quote(callId), arg) }
    }

    private fun evaluateBalik(cb: String, callId: String, arg: String) {
        // The if guard skips the call when the page has not defined that callback table.
        web.evaluateJavascript("if(window.$cb)window.$cb[$callId]($arg)", null)
    }

}
