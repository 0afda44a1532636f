/*
 * Hands the page's kirim calls, id and body, to JembatanDemo.kirimOlym.
 */
package id.lormevia.fvmessenger

import android.webkit.JavascriptInterface

class FvOlym(private val inti: JembatanDemo) { @JavascriptInterface fun kirim(id: String, body: String) = inti.kirimOlym(id, body) }
