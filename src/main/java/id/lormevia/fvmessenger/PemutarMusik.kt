/*
 * Keeps a playlist of songs from one host, plays the chosen song and caches its file on the
 * device, and saves the list to a JSON index in the app's files folder. Public calls such as putar
 * and aturDaftar post their work to a main-looper Handler. There, mulai updates the list, bumps a
 * ticket and hands a configured MediaPlayer to mainkan, while a worker thread downloads the file
 * through unduh and posts the result back. State changes reach the host through onUbah and
 * failures through onGagal.
 */
package id.lormevia.fvmessenger

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class PemutarMusik(context: Context) {
    var onGagal: ((String) -> Unit)? = null
    var onUbah: (() -> Unit)? = null
    /**
     * siap means a cached file over 1000 bytes exists for url; kali is only stored and saved.
     */
    data class Lagu(val nama: String, val url: String, var siap: Boolean, var kali: Int = 0)
    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    private val folder = File(app.filesDir, "musik").apply { mkdirs() }
    private val indeks = File(folder, "indeks.json")
    private val lagu = ArrayList<Lagu>()
    private var urutan = -1
    /**
     * Each mulai and tutup increments this, and a download thread compares its captured copy so
     * results from an older start are discarded.
     */
    private var tiket = 0

    var hidup = false
        private set
    var sedangMain = false
        private set
    private var pemutar: MediaPlayer? = null

    init {
        // A missing or malformed index leaves the list empty. Entries that fail urlLagu are
        // skipped, and siap is recomputed from the file on disk rather than read from the stored
        // flag.
        runCatching {
            val arr = JSONArray(indeks.readText())
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val u = obj.optString("url")
                val n = obj.optString("nama").ifBlank { "Lagu" }
                if (urlLagu(u)) {
                    val f = berkas(u)
                    lagu.add(
                        Lagu(n, u, f.exists() && f.length() > 1000, obj.optInt("kali"))
                    )
                }
            }
        }
    }

    var adaInternet: () -> Boolean = { true }
    private fun berkas(url: String): File {
        // The cache name is the first 24 hex characters of the URL's SHA-256, so the same URL maps
        // to the same file across runs.
        val h = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }.take(24)
        return File(folder, "$h.mp3")
    }

    /**
     * Posting makes onUbah run on the main looper even when kabar is called from elsewhere.
     */
    private fun kabar() { handler.post { onUbah?.invoke() } }
    private fun simpan() {
        val arr = JSONArray()
        lagu.forEach {
            arr.put(
                JSONObject()
                    .put("nama", it.nama).put("url", it.url)
                    .put("siap", it.siap).put("kali", it.kali)
            )
        }
        // A failed write is ignored, so the index can lag behind the list in memory.
        runCatching {
            indeks.writeText(arr.toString())
        }
    }
    /**
     * The previous player is released first, so at most one MediaPlayer is held. l sets the data
     * source, playback starts only in the prepared callback, and completion moves on to the next
     * song.
     */
    private fun mainkan(l: (MediaPlayer) -> Unit) {
        lepasPemutar()
        val mp = MediaPlayer()
        pemutar = mp
        mp.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        )
        try {
            l(mp)
            mp.setOnPreparedListener { it.start(); sedangMain = true; kabar() }
            mp.setOnCompletionListener { berikutnya() }
            // Returning true marks the error as handled, so the completion listener does not also
            // run and skip ahead.
            mp.setOnErrorListener { _, _, _ -> sedangMain = false; onGagal?.invoke("Lagu gagal diputar"); kabar(); true }
            mp.prepareAsync()
        } catch (_: Exception) {
            // Reached when setDataSource or prepareAsync throws; the same message is reported as
            // for a playback error.
            sedangMain = false; onGagal?.invoke("Lagu gagal diputar"); kabar()
        }
    }

    private fun lepasPemutar() {
        pemutar?.let {
            runCatching {
                it.setOnCompletionListener(null)
                it.reset(); it.release()
            }
        }
        pemutar = null
    }

    private fun urlLagu(url: String): Boolean {
        val u = url.lowercase()
        val host = Uri.parse(u).host ?: ""
        return u.startsWith("https://") && (host == "musikapp.example" || host.endsWith(".musikapp.example")) &&
                (u.contains("uploads/unduhan/") || u.endsWith(".mp3") || u.contains(".mp3?"))
    }

    fun putar(url: String, nama: String) {
        // Rejected URLs are dropped silently, without calling onGagal.
        if (!urlLagu(url)) return
        handler.post { mulai(url, nama.ifBlank { "Lagu" }) }
    }

    private fun mulai(url: String, nama: String) {
        // A known URL is reused and renamed, and an unknown one is appended and becomes current.
        val i = lagu.indexOfFirst { it.url == url }
        if (i >= 0) {
            urutan = i
            lagu[i] = lagu[i].copy(nama = nama)
        } else {
            lagu.add(Lagu(nama, url, false)); urutan = lagu.lastIndex
        }
        hidup = true
        val t = ++tiket
        val f = berkas(url)
        if (f.exists() && f.length() > 1000) {
            lagu[urutan].siap = true
            simpan()
            mainkan { it.setDataSource(f.absolutePath) }
            return
        }
        // Without a cached file, the URL is streamed while the same URL is downloaded in parallel
        // for next time.
        mainkan { it.setDataSource(app, Uri.parse(url)) }
        Thread {
            val ok = unduh(url, f)
            // Results of a download are dropped once another song was started or the player closed
            if (t != tiket) return@Thread
            handler.post {
                if (ok) {
                    // The current entry is checked again here because the ticket check ran on the
                    // worker thread before this post.
                    val laguIni = lagu.getOrNull(urutan)
                    if (laguIni != null && laguIni.url == url) laguIni.siap = true
                    simpan(); kabar()
                }
            }
        }.start()
    }

    private fun unduh(url: String, target: File): Boolean {
        // Data goes into a ".bagian" file of this thread's own and is renamed only when complete,
        // so a broken or concurrent download never appears as a cached song. Files under 1000 bytes
        // count as failures.
        val sementara = File(target.absolutePath + "." + Thread.currentThread().id + ".bagian")
        return runCatching {
            val koneksi = URL(url).openConnection() as HttpURLConnection
            koneksi.connectTimeout = 15000
            koneksi.readTimeout = 20000
            koneksi.instanceFollowRedirects = true
            koneksi.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36 MusikApp"
            )
            koneksi.inputStream.use { s ->
                FileOutputStream(sementara).use { s.copyTo(it) }
            }
            koneksi.disconnect()
            if (sementara.length() < 1000) { sementara.delete(); false }
            else {
                if (target.exists()) target.delete()
                sementara.renameTo(target)
            }
        }.getOrElse { sementara.delete(); false }
    }

    /**
     * Both lists are new lists but hold the same Lagu objects, so changes to siap or kali show
     * through.
     */
    fun daftarTersimpan(): List<Lagu> = lagu.filter { it.siap }
    fun daftarSemua(): List<Lagu> = lagu.toList()
    fun aturDaftar(json: String) {
        handler.post {
            // Invalid JSON is ignored. Existing songs only take a positive kali and keep their
            // name, and new songs take siap from the disk.
            val arr = runCatching { JSONArray(json) }.getOrNull() ?: return@post
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val u = o.optString("url")
                if (!urlLagu(u)) continue
                val n = o.optString("nama").ifBlank { "Lagu" }
                val k = o.optInt("kali")
                val ada = lagu.indexOfFirst { it.url == u }
                if (ada >= 0) { if (k > 0) lagu[ada].kali = k }
                else {
                    val f = berkas(u)
                    lagu.add(Lagu(n, u, f.exists() && f.length() > 1000, k))
                }
            }
            simpan(); kabar()
        }
    }

    fun jedaAtauLanjut() {
        val mp = pemutar ?: return
        // The state flips on isPlaying, so a player that is still preparing gets start called
        // early.
        sedangMain = if (mp.isPlaying) { mp.pause(); false } else { mp.start(); true }
        kabar()
    }

    fun berikutnya() = geser(1)
    fun sebelumnya() = geser(-1)

    private fun geser(arah: Int) {
        if (lagu.isEmpty() || urutan < 0) return
        // When adaInternet is false, only cached songs are candidates. With five songs, siap at 0,
        // 2 and 4, offline and urutan 2: daftar is [0,2,4] and p is 1, so next gives (1+1)%3 = 2 →
        // song 4, and previous gives (1+2)%3 = 0 → song 0.
        val daftar = lagu.indices.filter { adaInternet() || lagu[it].siap }
        if (daftar.isEmpty()) return
        // If the current song is not a candidate, the step counts from the first candidate.
        val p = daftar.indexOf(urutan).let { if (it < 0) 0 else it }
        val n = daftar[((p + if (arah < 0) daftar.size - 1 else 1) % daftar.size)]
        val berikut = lagu[n]; mulai(berikut.url, berikut.nama)
    }

    fun judul(): String = lagu.getOrNull(urutan)?.nama ?: "Musik"
    fun urlSekarang(): String = lagu.getOrNull(urutan)?.url ?: ""
    fun posisi(): Int = runCatching { pemutar?.currentPosition ?: 0 }.getOrDefault(0)
    /**
     * A negative duration, such as an unknown length, is reported as 0.
     */
    fun durasi(): Int = runCatching { pemutar?.duration ?: 0 }.getOrDefault(0).let { if (it >= 0) it else 0 }

    fun geserKe(p: Float) {
        val mp = pemutar ?: return
        val d = runCatching { mp.duration }.getOrDefault(0)
        // p is a fraction clamped to 0..1, so a duration of 200000 ms with p 0.25 seeks to 50000
        // ms.
        if (d > 0) runCatching { mp.seekTo((d * p.coerceIn(0f, 1f)).toInt()) }
    }

    fun siapkanBawaan() {
        val f = File(folder, "bawaan.png")
        // The default picture is fetched at most once it exists over 500 bytes, and only when
        // online.
        if (f.exists() && f.length() > 500) return
        if (!adaInternet()) return
        Thread {
            if (unduh("https://musikapp.example/assets/mp3.png", f))
                handler.post { onUbah?.invoke() }
        }.start()
    }

    fun gambar(): Bitmap? {
        val lagu = lagu.getOrNull(urutan)
        val berkas = lagu?.let { berkas(it.url) }
        // The embedded cover of the cached file is preferred, then the default picture, otherwise
        // null.
        if (berkas != null && berkas.exists() && berkas.length() > 1000) {
            val mr = MediaMetadataRetriever()
            val dari = runCatching {
                mr.setDataSource(berkas.absolutePath)
                mr.embeddedPicture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            }.getOrNull()
            runCatching { mr.release() }
            if (dari != null) return dari
        }
        val bawaan = File(folder, "bawaan.png")
        return if (bawaan.exists() && bawaan.length() > 500)
            BitmapFactory.decodeFile(bawaan.absolutePath) else null
    }

    fun lepas() {
        // Unlike tutup, this keeps urutan and the ticket and sends no onUbah, so a running
        // download still marks its song cached.
        hidup = false
        sedangMain = false
        lepasPemutar()
    }

    fun tutup() {
        // Bumping the ticket makes any running download discard its result.
        tiket++
        hidup = false
        sedangMain = false
        urutan = -1
        lepasPemutar()
        kabar()
    }
}
