/*
 * Hands the page's kirim calls, id and body, to JembatanDemo.kirimCapit.
 */
package id.lormevia.fvmessenger

import android.webkit.JavascriptInterface

class FvCapit(private val inti: JembatanDemo) { @JavascriptInterface fun kirim(id: String, body: String) = inti.kirimCapit(id, body) }
