// Stand-in for the OneSignal SDK's notification interfaces (com.onesignal.notifications), written for
// this app from its own calls: only the members the app uses. The real SDK can't run here (see README).
package com.onesignal.notifications

import android.content.Context
import org.json.JSONObject

/** A push as the app reads it. */
interface INotification {
    val notificationId: String?
    val androidNotificationId: Int
    val title: String?
    val body: String?
    val launchURL: String?
    val largeIcon: String?
    val additionalData: JSONObject?
}

interface INotificationReceivedEvent {
    val context: Context
    val notification: INotification
    /** Keeps OneSignal from showing its own notification for this push. */
    fun preventDefault()
}

/** Named by the manifest meta-data com.onesignal.NotificationServiceExtension; gets every push. */
interface INotificationServiceExtension {
    fun onNotificationReceived(event: INotificationReceivedEvent)
}

interface INotificationClickEvent {
    val notification: INotification
}

interface INotificationClickListener {
    fun onClick(event: INotificationClickEvent)
}

interface INotificationWillDisplayEvent

interface INotificationLifecycleListener {
    fun onWillDisplay(event: INotificationWillDisplayEvent)
}
