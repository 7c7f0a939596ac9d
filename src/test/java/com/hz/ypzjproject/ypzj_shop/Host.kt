/*
 * Gives the tests one entry to the app as Android and the Dart side see it. launch builds
 * MainActivity, and dart and toDart go through the messenger of that activity's engine. runService
 * runs the service the app asked for. dart and toDart need launch first, since both read
 * MainActivity.activity.
 */
package com.hz.ypzjproject.ypzj_shop

import android.content.Intent
import android.os.Looper

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part under Robolectric, for the start and the tests: Android starting the app and its service, and the Dart side. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read anew on each use, and throws NullPointerException if MainActivity.activity or its
     * engine is null.
     */
    private val messenger get() = MainActivity.activity!!.flutterEngine!!.dartExecutor

    /** Android launches the launcher activity. */
    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Dart calls [method] on the app's channel; returns the app's reply. */
    fun dart(method: String, arguments: Any? = null) =
        messenger.callFromDart(MainActivity.activity!!.channelKey, method, arguments)

    /** The methods that the app invoked back to Dart. */
    fun toDart() = messenger.toDart

    /**
     * Runs the service that the app asked Android to start, turning the main looper until the app
     * opens an activity (the installer or the browser); returns its intent, or null after [seconds].
     */
    fun runService(seconds: Long = 60): Intent? {
        // nextStartedService takes the intent off the queue, so a second call sees the next one.
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(DownAPKService::class.java, intent).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            // Runs everything queued on the main looper before checking for a started activity,
            // and the 10 ms sleep gives the download's other threads time.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        return null
    }
}
