package id.lormevia.fvmessenger

import android.webkit.JavascriptInterface

class FvUlar(private val inti: JembatanDemo) {
    @JavascriptInterface fun kirim(id: String, query: String) = inti.kirimUlar(id, query)
    @JavascriptInterface fun siap() { // dipanggil halaman ular; tidak melakukan apa-apa
    }
}
