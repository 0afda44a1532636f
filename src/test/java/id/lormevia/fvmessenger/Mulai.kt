package id.lormevia.fvmessenger

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, its host here (README: "Start"); left out of the test run.
 * Creates the app from the manifest, launches the launcher activity, prints what it shows and
 * saves a picture of the screen to target/layar.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Mulai {
    @Test
    fun mulai() {
        SitusUji.mulai() // the site's hosts are answered on this machine, never reached
        val app = RuntimeEnvironment.getApplication()
        val peluncur = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val kelas = Class.forName(peluncur.component!!.className) as Class<Activity>
        val a = Robolectric.buildActivity(kelas, peluncur).setup().get() as MainActivity
        fun tampak(v: View) = if (v.visibility == View.VISIBLE) "tampil" else "tersembunyi"
        println("Aplikasi: ${app.javaClass.name}, aktivitas: ${a.javaClass.name}")
        println("Alamat dimuat: ${shadowOf(a.web).lastLoadedUrl}")
        println("Pemuat: ${tampak(a.pemuat)}, layar offline: ${tampak(a.layarOffline)}, kaki musik: ${tampak(a.kaki)}")
        val akar = a.window.decorView
        val gambar = Bitmap.createBitmap(akar.width, akar.height, Bitmap.Config.ARGB_8888)
        akar.draw(Canvas(gambar))
        val berkas = File("target/layar.png")
        berkas.outputStream().use { gambar.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Gambar layar: ${berkas.absolutePath}")
    }
}
