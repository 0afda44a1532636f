/*
 * Forwards connectivity changes onto MainActivity's UI thread, updating statusSitus and switching
 * between the web page and the offline screen.
 */
package id.lormevia.fvmessenger

import android.net.ConnectivityManager
import android.net.Network
import android.view.View

class JaringanCallback(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {
    /**
     * The popup is shown only after an earlier loss has set pernahPutus, and only while the
     * offline screen is visible or the demo is running.
     */
    override fun onAvailable(network: Network) { activity.runOnUiThread { activity.statusSitus.jaringan(true); if (activity.pernahPutus && (activity.layarOffline.visibility == View.VISIBLE || activity.sedangDemo)) activity.tampilPopup() } }
    override fun onLost(network: Network) { activity.runOnUiThread {
        activity.pernahPutus = true
        activity.statusSitus.jaringan(false)
        activity.ingatHalaman()
        if (!activity.sedangDemo && (activity.web.url ?: "").startsWith("http")) { activity.halamanSiap = false; activity.pemuat.visibility = View.GONE; activity.tampilOffline() }
    } }
}
