/*
 * Checks the app under Robolectric through Host. It covers the start and two Dart queries, and a
 * download from a local HTTP server that ends in the package installer. It also covers a failed
 * download that falls back to the browser with the same URL, and a restart of the service with a
 * null intent. Each download test starts its own server through serve, and stopServer stops it
 * after the test.
 */
package com.hz.ypzjproject.ypzj_shop

import android.app.Service
import android.content.Intent
import android.net.Uri

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import kotlin.random.Random

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Holds the last server that serve started, so stopServer has nothing to stop in tests that
     * serve nothing.
     */
    private var server: HttpServer? = null

    /** Serves [body] with [status] on 127.0.0.1; returns the URL of the APK. */
    private fun serve(status: Int, body: ByteArray): String {
        // Port 0 lets the system pick a free port, which is read back for the URL; backlog 0 takes
        // the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        // Every path gets the same status and body, with the body's exact length sent as its
        // content length.
        server.createContext("/") { it.sendResponseHeaders(status, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
        server.start()
        return "http://127.0.0.1:${server.address.port}/app.apk"
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    @Test
    fun startsAndAnswersDart() {
        val activity = Host.launch()
        assertTrue(activity.application is MyApplication)
        assertSame(activity, MainActivity.activity)
        assertEquals(35, Host.dart("get_sdk_int"))
        assertEquals("1.0.0", Host.dart("get_app_version"))
    }

    // The only download that succeeds: FileProvider keeps the first test's folders for good.
    @Test
    fun downloadOpensInstaller() {
        // Seed 1 gives the same 300,000 bytes on every run, and the saved file must match them
        // byte for byte.
        val apk = Random(1).nextBytes(300_000)
        Host.launch()
        Host.dart("navigate_apk", serve(200, apk))
        val opened = Host.runService()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("application/vnd.android.package-archive", opened.type)
        assertEquals("content://com.hz.ypzjproject.ypzj_shop.fileprovider/files_download/ypzj_fxs.apk", "${opened.data}")
        assertArrayEquals(apk, File(Host.app.filesDir, "Download/ypzj_fxs.apk").readBytes())
        assertEquals("downloadingSuccess", Host.toDart().last().method)
    }

    @Test
    fun failedDownloadOpensBrowser() {
        Host.launch()
        val url = serve(404, "missing".toByteArray())
        Host.dart("navigate_apk", url)
        val opened = Host.runService()!!
        assertEquals(Uri.parse(url), opened.data)
        assertTrue(Host.toDart().none { it.method == "downloadingSuccess" })
    }

    // Android restarts a killed sticky service with no intent.
    @Test
    fun restartWithoutIntentStops() {
        val service: Service = Robolectric.buildService(DownAPKService::class.java).create().get()
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
