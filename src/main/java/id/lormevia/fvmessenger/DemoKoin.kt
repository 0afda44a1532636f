package id.lormevia.fvmessenger

import android.content.Context
import android.content.SharedPreferences

/**
 * Saldo koin demo yang disimpan DI PERANGKAT (SharedPreferences "koin_demo").
 */
class DemoKoin(context: Context) {
    private val simpan: SharedPreferences = context.getSharedPreferences("koin_demo", Context.MODE_PRIVATE)

    /** Potong koin. true = nominal tidak negatif dan saldo cukup (disimpan), false = ditolak. */
    @Synchronized
    fun potong(jumlah: Int): Boolean {
        val saldo = saldo()
        if (jumlah >= 0 && saldo >= jumlah) {
            simpan.edit().putInt("saldo", saldo - jumlah).apply()
            return true
        }
        return false
    }

    /** Set saldo demo ke 10.000. */
    @Synchronized
    fun reset() {
        simpan.edit().putInt("saldo", 10000).apply()
    }

    /** Saldo demo sekarang. Belum pernah disimpan → 100.000. */
    @Synchronized
    fun saldo(): Int {
        return simpan.getInt("saldo", 100000)
    }

    /** Tambah saldo; nominal <= 0 diabaikan. */
    @Synchronized
    fun tambah(jumlah: Int) {
        if (jumlah <= 0) return
        simpan.edit().putInt("saldo", saldo() + jumlah).apply()
    }
}
