/*
 * Handles WebView requests that need the app: the file chooser, page geolocation, and camera or
 * microphone access. File selection stores the callback in MainActivity.fileCallback and starts
 * pickFile, so the activity's result handler has to answer it. Geolocation follows the app's own
 * location permission. Media requests wait for the user's choice in a dialog.
 */
package id.lormevia.fvmessenger

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class MainActivityChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean {
        // Any earlier chooser that was never answered is cancelled with null before the new
        // callback replaces it, so no callback stays pending.
        activity.fileCallback?.onReceiveValue(null)
        activity.fileCallback = callback
        val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "*/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        return try {
            activity.pickFile.launch(intent)
            true
        } catch (e: Throwable) {
            // If launching fails, the callback is answered with null and cleared, and returning
            // false tells WebView that no chooser was shown.
            activity.fileCallback?.onReceiveValue(null)
            activity.fileCallback = null
            false
        }
    }

    // Izin lokasi tingkat halaman (navigator.geolocation) — kalau izin
    // lokasi aplikasi sudah ada, langsung dikasih, selain itu ditolak.
    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?
    ) {
        // The third argument, false, means the decision is not retained, so the page's next
        // request prompts again.
        if (activity.lokasiDiizinkan()) callback?.invoke(origin, true, false)
        else callback?.invoke(origin, false, false)
    }

    // Izin yang diminta halaman diberikan setelah pengguna menyetujuinya.
    override fun onPermissionRequest(request: PermissionRequest) {
        activity.runOnUiThread {
            if (activity.isFinishing) {
                request.deny()
                return@runOnUiThread
            }
            // For example, a request for video and audio capture is listed as "kamera, mikrofon";
            // any other resource string is shown unchanged.
            val daftar = request.resources.joinToString(", ") { namaSumber(it) }
            AlertDialog.Builder(activity)
                .setTitle(request.origin.toString())
                .setMessage("Halaman ini meminta akses: $daftar")
                .setPositiveButton("Izinkan") { _, _ -> request.grant(request.resources) }
                .setNegativeButton("Tolak") { _, _ -> request.deny() }
                .setOnCancelListener { request.deny() }
                .show()
        }
    }

    private fun namaSumber(res: String): String = when (res) {
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> "kamera"
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> "mikrofon"
        else -> res
    }
}
