package id.lormevia.fvmessenger

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The site's hosts for the tests: every http(s) address the app opens is answered by a server on
 * 127.0.0.1, never by the real host. Each request is kept in [permintaan]; [jawab] gives the answer.
 */
object SitusUji {
    class Permintaan(val metode: String, val host: String, val jalur: String, val query: String?, val cookie: String?, val isi: String)
    class Jawaban(val kode: Int, val isi: ByteArray)

    val permintaan = CopyOnWriteArrayList<Permintaan>()
    /** While set, every address is refused, as when the phone is offline. */
    @Volatile var putus = false
    @Volatile var jawab: (Permintaan) -> Jawaban = { Jawaban(200, "{}".toByteArray()) }

    private val server: HttpServer by lazy {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        s.createContext("/") { ex ->
            val p = Permintaan(ex.requestMethod, ex.requestHeaders.getFirst("X-Situs-Host") ?: "",
                ex.requestURI.path, ex.requestURI.rawQuery, ex.requestHeaders.getFirst("Cookie"),
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            permintaan += p
            val j = runCatching { jawab(p) }.getOrElse { Jawaban(500, ByteArray(0)) }
            ex.sendResponseHeaders(j.kode, if (j.isi.isEmpty()) -1 else j.isi.size.toLong())
            ex.responseBody.use { it.write(j.isi) }
        }
        s.start()
        val dasar = URL("http://127.0.0.1:${s.address.port}/")
        val tertutup = URL("http://127.0.0.1:1/")
        URL.setURLStreamHandlerFactory { protokol ->
            if (protokol != "http" && protokol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    URL(if (putus) tertutup else dasar, u.file).openConnection().apply { setRequestProperty("X-Situs-Host", u.host) }
            }
        }
        s
    }

    /** Starts answering and forgets earlier requests; answers "{}" until a test sets [jawab]. */
    fun mulai() {
        server
        permintaan.clear()
        putus = false
        jawab = { Jawaban(200, "{}".toByteArray()) }
    }

    /** Waits up to 5 s for a request to [jalur]. */
    fun tunggu(jalur: String): Permintaan {
        val batas = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < batas) {
            permintaan.firstOrNull { it.jalur == jalur }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no request to $jalur; got ${permintaan.map { it.jalur }}")
    }
}

/** Waits up to 5 s, running the main looper, until [cek] holds. */
fun tunggu(cek: () -> Boolean) {
    repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (cek()) return; Thread.sleep(20) }
    throw AssertionError("timed out")
}
