/*
 * Checks the music feature through the page's FvMusik interface on a running MainActivity: the
 * page hands over a song list, songs are played and saved under files/musik, and footer buttons
 * are pressed. Results are read from indeks.json, the saved .mp3 files, the footer's views and the
 * paths the local site was asked for.
 */
package id.lormevia.fvmessenger

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MusikTest {
    private val app = RuntimeEnvironment.getApplication()
    private val folder get() = File(app.filesDir, "musik")
    private fun url(n: String) = "https://musikapp.example/m/$n.mp3"
    /**
     * Four songs; the last one's host differs even though its path contains the song host, and the
     * read-back test expects only the first three to be kept.
     */
    private val lagu = """[{"nama":"Satu","url":"${url("a")}","kali":3},{"nama":"Dua","url":"${url("b")}"},
        {"nama":"Tiga","url":"${url("c")}"},{"nama":"Asing","url":"https://lain.example/musikapp.example/x.mp3"}]"""

    @After
    fun tearDown() { PushOpen.urlOpener = null }

    @Before
    fun setUp() {
        SitusUji.mulai()
        // Any .mp3 path gets 200 with 2000 bytes and anything else 404, so every song download
        // succeeds.
        SitusUji.jawab = { p -> SitusUji.Jawaban(if (p.jalur.endsWith(".mp3")) 200 else 404, ByteArray(2000)) }
        // ShadowMediaPlayer needs media info for a data source before it can prepare it; each
        // remote song is given 60 s.
        for (n in "abc") ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url(n.toString()))), MediaInfo(60000, 0))
    }

    private fun mulai() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun musik(a: MainActivity) = shadowOf(a.web).getJavascriptInterface("FvMusik") as FvMusik
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * True once an entry for u is marked siap; a missing or half-written index reads as false, so
     * tunggu keeps polling instead of failing.
     */
    private fun siap(u: String) = runCatching {
        val arr = JSONArray(File(folder, "indeks.json").readText())
        (0 until arr.length()).any { arr.getJSONObject(it).run { getString("url") == u && getBoolean("siap") } }
    }.getOrDefault(false)
    /**
     * Depth-first search for the first Button whose text is exactly teks.
     */
    private fun tombol(v: View, teks: String): Button? = when {
        v is Button && v.text == teks -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { tombol(v.getChildAt(it), teks) }
        else -> null
    }

    @Test
    fun pageSongListIsKeptAndReadBackOnNextStart() {
        musik(mulai()).daftar(lagu)
        idle()
        assertTrue(File(folder, "indeks.json").exists())
        // A fresh player instance, so the list has to come back from the file.
        val baru = PemutarMusik(app).daftarSemua()
        assertEquals(listOf("Satu", "Dua", "Tiga"), baru.map { it.nama })
        assertEquals(listOf(url("a"), url("b"), url("c")), baru.map { it.url })
        assertEquals(3, baru[0].kali)
    }

    @Test
    fun playingCachesSongShowsFooterOfflineNextSkipsUncachedAndCloseHides() {
        val a = mulai()
        musik(a).daftar(lagu)
        idle()
        assertEquals(View.GONE, a.kaki.visibility)
        // Plays c then a, waiting each time until the index marks that download done.
        for ((n, nama) in listOf("c" to "Tiga", "a" to "Satu")) {
            musik(a).putar(url(n), nama)
            tunggu { siap(url(n)) }
            assertEquals(View.VISIBLE, a.kaki.visibility)
            assertEquals(nama, a.judulLagu.text.toString())
        }
        assertTrue(tombol(a.kaki, "Jeda") != null)
        val tersimpan = folder.listFiles { f -> f.name.endsWith(".mp3") }!!
        assertEquals(2, tersimpan.size)
        // The saved copies are played from their local paths, which also need media info.
        tersimpan.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.absolutePath), MediaInfo(60000, 0)) }
        // Order follows the page's list, not the order the songs were played.
        assertEquals(listOf("Satu", "Tiga"), PemutarMusik(app).daftarTersimpan().map { it.nama })

        a.statusSitus.jaringan(false)
        // Offline, Next from Satu skips Dua, which was never saved, and lands on Tiga without
        // asking the site for b.mp3.
        tombol(a.kaki, "Berikutnya")!!.performClick()
        idle()
        assertEquals("Tiga", a.judulLagu.text.toString())
        assertTrue(SitusUji.permintaan.none { it.jalur == "/m/b.mp3" })

        tombol(a.kaki, "Tutup")!!.performClick()
        idle()
        assertEquals(View.GONE, a.kaki.visibility)
    }
}
