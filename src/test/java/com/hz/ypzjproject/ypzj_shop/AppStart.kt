/*
 * Drives the app's start under Robolectric through Host and prints what comes back instead of
 * asserting anything. It always prints the two Dart queries. Only when the apk.url system property
 * is set does it go on to the download, and then prints the calls sent to Dart, the notifications,
 * toasts, saved file and opened activity.
 */
package com.hz.ypzjproject.ypzj_shop

import android.app.Notification
import android.app.NotificationManager

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/**
 * The app's start as Android and the Dart side make it, not one of the tests:
 * `mvn -q test -Dtest=AppStart`, and with `-Dapk.url=URL` the update download too.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.launch()
        println("get_sdk_int -> ${Host.dart("get_sdk_int")}")
        println("get_app_version -> ${Host.dart("get_app_version")}")
        // Without apk.url the run ends here, so nothing is downloaded.
        val url = System.getProperty("apk.url") ?: return
        Host.dart("navigate_apk", url)
        val opened = Host.runService()
        Host.toDart().forEach { println("to Dart: ${it.method} ${it.arguments}") }
        val notifications = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications
        notifications.forEach {
            val e = it.extras
            println("notification: ${e.get(Notification.EXTRA_TITLE)}, ${e.get(Notification.EXTRA_TEXT)}, " +
                "progress ${e.get(Notification.EXTRA_PROGRESS)} of ${e.get(Notification.EXTRA_PROGRESS_MAX)}")
        }
        // The toast's text is read by reflection from the text field of its shadow.
        shadowOf(Host.app).shownToasts.forEach { println("toast: ${ReflectionHelpers.getField<String>(Shadow.extract(it), "text")}") }
        File(Host.app.filesDir, "Download/ypzj_fxs.apk").let { if (it.exists()) println("saved: $it, ${it.length()} bytes") }
        // opened is null when runService timed out, and then all three print as null.
        println("opened: ${opened?.action} ${opened?.type} ${opened?.data}")
    }
}
