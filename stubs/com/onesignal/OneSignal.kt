// Stand-in for the OneSignal SDK (com.onesignal.OneSignal), written for this app from its own calls.
// The real SDK needs Firebase and OneSignal's cloud and can't be resolved by Maven here, so this keeps
// the app's side (init, login, permission, listeners) and plays the cloud's side in two calls:
// deliver() hands a push to the extension the manifest names, click() is a tap on a OneSignal notification.
package com.onesignal

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import com.onesignal.notifications.INotification
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener
import com.onesignal.notifications.INotificationLifecycleListener
import com.onesignal.notifications.INotificationReceivedEvent
import com.onesignal.notifications.INotificationServiceExtension
import org.json.JSONObject

object OneSignal {
    private var app: Context? = null
    private var aktivitas: Activity? = null
    var appId: String? = null
        private set
    /** The external id given to login(), as the cloud would keep it. */
    var externalId: String? = null
        private set

    fun initWithContext(context: Context, appId: String) {
        this.appId = appId
        val a = context.applicationContext as? Application ?: context as? Application
        app = a ?: context
        a?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { aktivitas = activity }
            override fun onActivityPaused(activity: Activity) { if (aktivitas === activity) aktivitas = null }
            override fun onActivityCreated(activity: Activity, b: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, b: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun login(externalId: String) { this.externalId = externalId }

    object Notifications {
        private val klik = mutableListOf<INotificationClickListener>()
        private val tampil = mutableListOf<INotificationLifecycleListener>()

        /** Whether the app may post notifications now. */
        val permission: Boolean
            get() {
                val c = app ?: return false
                val izin = Build.VERSION.SDK_INT < 33 ||
                    c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                return izin && NotificationManagerCompat.from(c).areNotificationsEnabled()
            }

        /** Asks the system through the activity in front; answers the permission as it stands. */
        suspend fun requestPermission(fallbackToSettings: Boolean): Boolean {
            val a = aktivitas
            if (!permission && a != null && Build.VERSION.SDK_INT >= 33)
                ActivityCompat.requestPermissions(a, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2801)
            return permission
        }

        fun addForegroundLifecycleListener(listener: INotificationLifecycleListener) { tampil += listener }
        fun addClickListener(listener: INotificationClickListener) { klik += listener }

        internal fun klikSemua(event: INotificationClickEvent) = klik.toList().forEach { it.onClick(event) }
    }

    /** A push as the cloud sends it. */
    data class Push(
        override val notificationId: String?,
        override val androidNotificationId: Int,
        override val title: String?,
        override val body: String?,
        override val launchURL: String? = null,
        override val largeIcon: String? = null,
        override val additionalData: JSONObject? = null
    ) : INotification

    /**
     * The cloud delivers [push]: the extension named by the manifest meta-data gets it.
     * Answers whether the extension kept OneSignal from showing it (preventDefault).
     */
    fun deliver(context: Context, push: INotification): Boolean {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val nama = info.metaData?.getString("com.onesignal.NotificationServiceExtension") ?: return false
        val ext = Class.forName(nama).getDeclaredConstructor().newInstance() as INotificationServiceExtension
        var dicegah = false
        ext.onNotificationReceived(object : INotificationReceivedEvent {
            override val context = context
            override val notification = push
            override fun preventDefault() { dicegah = true }
        })
        return dicegah
    }

    /** A tap on a notification OneSignal showed: the click listeners run, then the app opens. */
    fun click(context: Context, push: INotification) {
        Notifications.klikSemua(object : INotificationClickEvent { override val notification = push })
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
