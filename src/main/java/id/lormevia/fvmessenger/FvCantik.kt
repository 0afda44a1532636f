/*
 * Hands the page's kirim calls, id and body, to JembatanDemo.kirimCantik.
 */
package id.lormevia.fvmessenger

import android.webkit.JavascriptInterface

class FvCantik(private val inti: JembatanDemo) { @JavascriptInterface fun kirim(id: String, body: String) = inti.kirimCantik(id, body) }
