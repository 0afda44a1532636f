/*
 * Bridges notification taps to the UI: openUrl passes a URL to urlOpener if one is registered,
 * otherwise stores it in pendingUrl, and open and openGame both build URLs that go through
 * openUrl.
 */
package id.lormevia.fvmessenger

// Penghubung notifikasi -> UI.
object PushOpen {
    var opener: ((Long, String) -> Unit)? = null
    var urlOpener: ((String) -> Unit)? = null
    var gameOpener: (() -> Unit)? = null

    // Target yang menunggu dibuka setelah UI siap.
    var pendingId: Long? = null
    var pendingName: String? = null
    var pendingUrl: String? = null
    var pendingGame = false

    // Chat yang sedang tampil di UI.
    var currentThread: Long? = null

    fun open(id: Long, name: String) {
        // An id of zero or below opens the chat list without a user_id.
        val url = if (id > 0) "https://obrolan.example/daftar_chat.php?user_id=$id" else "https://obrolan.example/daftar_chat.php"
        openUrl(url)
    }

    fun openUrl(url: String) {
        val p = urlOpener
        if (p != null) {
            p.invoke(url)
        }
        else {
            pendingUrl = url
        }
    }

    fun openGame() {
        openUrl("https://obrolan.example/ular/index.php")
    }
}
