/*
 * Simulates the demo games on the phone: each entry point parses a URL-encoded form string with
 * baca, moves coins through DemoKoin and answers with a hand-built JSON string. Only snakes and
 * ladders keeps state between calls, held in the private fields below. So an invite or mulai must
 * come before roll, bot or quit change anything; capit, slot and cantik keep nothing but the
 * balance.
 */
package id.lormevia.fvmessenger

import kotlin.random.Random

/* Mesin demo lokal: tanpa jaringan, semua di HP ini. */
class DemoMesin(private val koin: DemoKoin) {
    /**
     * id counts started games and is never reset, not even by bersihkan.
     */
    private var bet = 0; private var id = 0
    /**
     * status is lobby, playing, finished or quit; both pieces start on square 1, and turn is 1 for
     * the player and 2 for the bot.
     */
    private var status = "lobby"; private var p1 = 1; private var p2 = 1; private var turn = 1; private var winner = 0

    /**
     * Only values are URL-decoded, parts without '=' are dropped and a repeated key keeps its last
     * value: "bet=5&x&n=a%20b" gives bet to "5" and n to "a b".
     */
    private fun baca(s: String): Map<String, String> {
        if (s.isBlank()) return emptyMap()
        return s.split("&").mapNotNull {
            val p = it.split("=", limit = 2)
            if (p.size == 2) p[0] to java.net.URLDecoder.decode(p[1], "UTF-8") else null
        }.toMap()
    }

    // Ular & Tangga
    companion object {
        /**
         * Maps the square landed on to where the piece goes: a bigger value is a ladder (3 to 7),
         * a smaller one a snake (10 to 2).
         */
        private val rute = mapOf(3 to 7, 9 to 20, 13 to 24, 10 to 2, 14 to 5, 17 to 15, 23 to 20)
    }
    fun ular(query: String): String {
        val p = baca(query)
        return when (p["action"]) {
            "search" -> """[{"id":2,"nama":"Dira Zahra","avatar":""}]"""
            "invite", "mulai" -> undang(p["bet"]?.toIntOrNull() ?: 0)
            "reset" -> { status = "lobby"; """{"status":"success"}""" }
            "check" -> cekUlar()
            "roll" -> kocok(true)
            "bot" -> if (status == "playing" && turn == 2) kocok(false) else """{"status":"wait"}"""
            "quit" -> { if (status == "playing") { status = "quit"; winner = 2; koin.potong(bet) }; """{"status":"success","my_coins":${koin.saldo()}}""" }
            else -> """{"status":"success","my_coins":${koin.saldo()}}"""
        }
    }

    /**
     * The balance only has to cover the bet here; coins change when kocok finishes the game or on
     * quit.
     */
    private fun undang(b: Int): String {
        if (koin.saldo() < b) return """{"status":"error","msg":"Koin tidak cukup!"}"""
        id++; bet = b; p1 = 1; p2 = 1; turn = 1; winner = 0; status = "playing"
        return """{"status":"success"}"""
    }

    private fun cekUlar(): String {
        val playing = if (status == "lobby") "null" else
            """{"id":$id,"status":"$status","bet":$bet,"turn_id":$turn,"winner_id":$winner,"p1_nama":"Anda","p2_nama":"Dira Zahra","p1_avatar":"","p2_avatar":"","p1_pos":$p1,"p2_pos":$p2}"""
        return """{"my_id":1,"my_coins":${koin.saldo()},"playing":$playing}"""
    }

    /**
     * Overshooting 25 bounces back: from 22 a roll of 5 gives 27, which reflects to 23 and then
     * takes the snake to 20. Landing exactly on 25 ends the game and settles the bet; otherwise
     * the turn passes to the other side.
     */
    private fun kocok(isP1: Boolean): String {
        if (status != "playing") return """{"status":"error"}"""
        val dadu = Random.nextInt(1, 7)
        val lama = if (isP1) p1 else p2
        var pos = lama + dadu
        var notif = ""
        if (pos > 25) pos = 25 - (pos - 25)
        val sebelumRute = pos
        rute[pos]?.let { notif = if (it > pos) "ladder" else "snake"; pos = it }
        if (isP1) p1 = pos else p2 = pos
        if (pos == 25) { status = "finished"; winner = if (isP1) 1 else 2; if (isP1) koin.tambah(bet) else koin.potong(bet) }
        else turn = if (isP1) 2 else 1
        return """{"roll":$dadu,"old_pos":$lama,"pos_before_rute":$sebelumRute,"pos":$pos,"is_p1":$isP1,"notif":"$notif","my_coins":${koin.saldo()}}"""
    }

    // Capit
    fun capit(body: String): String {
        val p = baca(body)
        val tar = p["taruhan"]?.toIntOrNull() ?: 0
        return when (p["aksi"]) {
            "potong" -> if (koin.potong(tar)) """{"status":"success","saldo":${koin.saldo()}}""" else """{"status":"error","pesan":"Koin tidak cukup."}"""
            "cek_menang" -> {
                // r runs 0 to 99: below 4 (4%) credits 30 times the stake, 4 to 27 (24%) credits 3
                // times, and the other 72% credits nothing; this local status hides the game
                // field.
                val r = Random.nextInt(100)
                val (status, hadiah) = when {
                    r < 4 -> "menang_besar" to tar * 30
                    r < 28 -> "menang" to tar * 3
                    else -> "kalah" to 0
                }
                if (status != "kalah") koin.tambah(hadiah)
                if (status == "kalah") """{"status":"lose","saldo":${koin.saldo()}}"""
                else """{"status":"win","tipe":"$status","hadiah":$hadiah,"saldo":${koin.saldo()}}"""
            }
            else -> """{"status":"error","pesan":"Aksi tidak dikenal"}"""
        }
    }

    // Slot
    private fun gulungan(): org.json.JSONArray {
        // Each of the 30 symbols is scatter 4%, wild 4%, s9 8%, else one of s0 to s8 evenly.
        val arr = org.json.JSONArray()
        for (i in 0 until 30) {
            val r = Random.nextInt(100)
            val nama = when {
                r < 4 -> "scatter"
                r < 8 -> "wild"
                r < 16 -> "s9"
                else -> "s${Random.nextInt(9)}"
            }
            arr.put(nama)
        }
        return arr
    }
    fun slot(body: String, pengali: Int): String {
        val p = baca(body)
        // A request with win_amount is only a payout: the given value is credited and nothing else
        // runs.
        if (p.containsKey("win_amount")) { koin.tambah(p["win_amount"]?.toIntOrNull() ?: 0); return """{"status":"success","saldo":${koin.saldo()}}""" }
        if (p["buy_feature"] == "1") {
            val biaya = (p["bet"]?.toIntOrNull() ?: 0) * pengali
            if (!koin.potong(biaya)) return """{"status":"error","error":"Koin tidak cukup untuk membeli fitur."}"""
            return """{"status":"success","saldo":${koin.saldo()},"reels":${gulungan()}}"""
        }
        val bet = p["bet"]?.toIntOrNull() ?: 0
        // Free spins and a zero or missing bet skip the deduction but still get reels.
        if (p["free"] != "1" && bet > 0 && !koin.potong(bet)) return """{"status":"error","error":"Koin tidak cukup."}"""
        return """{"status":"success","saldo":${koin.saldo()},"reels":${gulungan()}}"""
    }

    fun cantik(body: String): String {
        val p = baca(body); val bet = p["bet"]?.toIntOrNull() ?: 0
        return when (p["aksi"]) {
            "kalah" -> { koin.potong(bet); """{"saldo":${koin.saldo()},"pesan":"Koin berkurang"}""" }
            "menang" -> { koin.tambah(bet * 2); """{"saldo":${koin.saldo()},"hadiah":${bet * 2}}""" }
            "saldo" -> """{"saldo":${koin.saldo()}}"""
            else -> """{"success":false,"pesan":"Aksi tidak dikenal"}"""
        }
    }

    fun saldo(): Int = koin.saldo()

    /**
     * Sends the snake game back to the lobby; id and coins are left alone.
     */
    fun bersihkan() { status = "lobby"; bet = 0; winner = 0; p1 = 1; p2 = 1; turn = 1 }
}
