package id.lormevia.fvmessenger

import android.content.Context
import android.os.Looper
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DemoTest {
    private lateinit var a: MainActivity
    private var n = 0
    private fun <T> fv(nama: String) = shadowOf(a.web).getJavascriptInterface(nama) as T

    @After
    fun tearDown() { PushOpen.urlOpener = null }

    @Before
    fun setUp() {
        SitusUji.mulai()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun lewat(cb: String, kirim: (String, String) -> Unit, isi: String): JSONObject {
        val id = "${++n}'"
        kirim(id, isi)
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(a.web).lastEvaluatedJavascript
        val awal = "if(window.$cb)window.$cb[${JSONObject.quote(id)}]("
        assertTrue(js, js.startsWith(awal))
        return JSONObject(JSONTokener(js.substring(awal.length, js.length - 1)).nextValue() as String)
    }
    private fun ular(q: String) = lewat("__ularCb", fv<FvUlar>("FvUlar")::kirim, q)
    private fun capit(b: String) = lewat("__capitCb", fv<FvCapit>("FvCapit")::kirim, b)
    private fun cantik(b: String) = lewat("__cantikCb", fv<FvCantik>("FvCantik")::kirim, b)
    private fun olym(b: String) = lewat("__olymCb", fv<FvOlym>("FvOlym")::kirim, b)

    @Test
    fun coinsStartAtHundredThousandPersistAndOverspendIsRefused() {
        val demo = fv<FvDemo>("FvDemo")
        assertEquals(100000, demo.saldo())
        assertEquals(101000, cantik("aksi=menang&bet=500").getInt("saldo"))
        assertEquals(100700, cantik("aksi=kalah&bet=300").getInt("saldo"))
        assertEquals(100700, a.getSharedPreferences("koin_demo", Context.MODE_PRIVATE).getInt("saldo", 0))
        assertEquals("error", capit("aksi=potong&taruhan=100701").getString("status"))
        assertEquals(100700, demo.saldo())
    }

    @Test
    fun snakesAndLaddersRollsOneToSixFollowsRouteAndSettlesBet() {
        val rute = mapOf(3 to 7, 9 to 20, 13 to 24, 10 to 2, 14 to 5, 17 to 15, 23 to 20)
        var saldo = 100000
        repeat(20) {
            assertEquals("success", ular("action=mulai&bet=100").getString("status"))
            val pos = intArrayOf(1, 1)
            var giliran = 0
            while (true) {
                val j = ular(if (giliran == 0) "action=roll" else "action=bot")
                val dadu = j.getInt("roll")
                assertTrue("roll $dadu", dadu in 1..6)
                assertEquals(pos[giliran], j.getInt("old_pos"))
                val t = (pos[giliran] + dadu).let { if (it > 25) 50 - it else it }
                assertEquals(t, j.getInt("pos_before_rute"))
                pos[giliran] = rute[t] ?: t
                assertEquals(pos[giliran], j.getInt("pos"))
                if (pos[giliran] == 25) {
                    saldo += if (giliran == 0) 100 else -100
                    assertEquals(saldo, j.getInt("my_coins"))
                    val main = ular("action=check").getJSONObject("playing")
                    assertEquals("finished", main.getString("status"))
                    assertEquals(giliran + 1, main.getInt("winner_id"))
                    break
                }
                giliran = 1 - giliran
            }
        }
    }

    @Test
    fun clawAndSlotsChargeBetsAndPayWins() {
        var saldo = 99000
        assertEquals(saldo, capit("aksi=potong&taruhan=1000").getInt("saldo"))
        val hasil = HashSet<String>()
        repeat(300) {
            val j = capit("aksi=cek_menang&taruhan=1000")
            hasil += j.getString("status")
            if (j.getString("status") == "win") {
                val hadiah = if (j.getString("tipe") == "menang_besar") 30000 else 3000
                assertEquals(hadiah, j.getInt("hadiah"))
                saldo += hadiah
            } else assertEquals("lose", j.getString("status"))
            assertEquals(saldo, j.getInt("saldo"))
        }
        assertEquals(setOf("win", "lose"), hasil)

        val putar = olym("bet=200")
        assertEquals(saldo - 200, putar.getInt("saldo"))
        assertEquals(30, putar.getJSONArray("reels").length())
        assertEquals(saldo - 400, olym("buy_feature=1&bet=200").getInt("saldo"))
        val dira = JSONObject(fv<FvDemo>("FvDemo").dira("buy_feature=1&bet=200"))
        assertEquals(saldo - 400 - 15000, dira.getInt("saldo"))
    }
}
