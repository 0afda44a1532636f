/*
 * Passes the page's playlist JSON and its play requests, url and name, straight to PemutarMusik.
 */
package id.lormevia.fvmessenger

import android.webkit.JavascriptInterface

/* Antarmuka JavaScript untuk pemutar musik. */
class FvMusik(private val pemutar: PemutarMusik) {
    @JavascriptInterface fun daftar(json: String) = pemutar.aturDaftar(json)
    @JavascriptInterface fun putar(url: String, nama: String) = pemutar.putar(url, nama)
}
