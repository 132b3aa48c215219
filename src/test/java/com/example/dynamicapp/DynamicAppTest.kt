/*
 * Tests DynamicApp.instance under Robolectric: defaults, manual setting, reset, link parameters, a
 * JSON config server and an HTML source page. Each local HTTP server from serve answers a single
 * path. The config.host system property points the app at one of these servers, and both the
 * servers and the property are torn down after each test. Asynchronous calls report through a
 * Boolean callback, so await keeps driving the main looper until that callback has fired.
 */
package com.example.dynamicapp

import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Obsługuje główny looper, aż done() albo minie ok. 10 s
fun idleUntil(done: () -> Boolean) {
    // Returns without error on timeout, so callers must check their own result afterwards.
    var tries = 0
    // tries++ is a post-increment, so done() is checked before every round and the loop stops as
    // soon as it holds.
    while (!done() && tries++ < 200) {
        // Idling runs tasks posted to the main thread, and the sleep gives background work time to
        // finish.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

@RunWith(RobolectricTestRunner::class)
class DynamicAppTest {
    /**
     * A getter, so each access reads the current instance instead of caching one.
     */
    private val app get() = DynamicApp.instance
    /**
     * The config the tests expect when nothing has been configured.
     */
    private val defaults = AppConfig("DynamicApp", "Aplikacja konfigurowana z linku", "", "")
    /**
     * The expected result for title Notes; its description is built from the source address, as
     * the source-page test also shows.
     */
    private val notes = AppConfig("Notes", "Aplikacja pobrana z https://e.org", "https://e.org/n.png", "https://e.org")
    /**
     * Every server started by serve, so stopServers can stop them all.
     */
    private val servers = mutableListOf<HttpServer>()

    @After
    fun stopServers() {
        servers.forEach { it.stop(0) }
        // Clearing config.host stops one test's server address from leaking into the next test.
        System.clearProperty("config.host")
    }

    // Serwuje body pod path, 404 dla innych ścieżek; zwraca adres serwera
    private fun serve(path: String, body: String): String {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            // Only an exact path match succeeds, because the query string is not part of
            // requestURI.path.
            val ok = ex.requestURI.path == path
            ex.responseHeaders.add("Content-Type", "text/html")
            // A length of -1 sends the 404 with no body, while 200 declares the exact byte count.
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) bytes.size.toLong() else -1)
            if (ok) ex.responseBody.write(bytes)
            ex.close()
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}"
    }

    // Czeka na odpowiedź, obsługując główny looper
    private fun await(start: ((Boolean) -> Unit) -> Unit): Boolean? {
        // start may call back synchronously, so result is captured before idling; null after
        // return means the callback never fired in time.
        var result: Boolean? = null
        start { result = it }
        idleUntil { result != null }
        return result
    }

    /**
     * Builds an open link from the given query string and waits for the configuration result.
     */
    private fun link(query: String): Boolean? = await { app.tryConfigureFromParams(Uri.parse("dynamicapp://open?$query"), it) }

    @Test
    fun startsFromManifest() {
        // The application Robolectric created must be the same object as DynamicApp.instance.
        assertSame(RuntimeEnvironment.getApplication(), DynamicApp.instance)
        assertFalse(app.isConfigured())
    }

    @Test
    fun readsDefaultsWhenUnconfigured() {
        assertEquals(defaults, app.getAppConfig())
    }

    @Test
    fun setsConfigManually() {
        assertEquals(true, await { app.manuallySetConfig("Notes", "https://e.org/n.png", "https://e.org", it) })
        assertTrue(app.isConfigured())
        assertEquals(notes, app.getAppConfig())
    }

    @Test
    fun resetBringsDefaultsBack() {
        // No callback is passed here, and reset follows straight away.
        app.manuallySetConfig("Notes", "https://e.org/n.png", "https://e.org")
        app.resetConfiguration()
        assertFalse(app.isConfigured())
        assertEquals(defaults, app.getAppConfig())
    }

    @Test
    fun configuresFromLinkParams() {
        // A null link and an empty icon both fail and a full link succeeds; a later link without a
        // source still returns true but leaves the Notes config unchanged.
        assertEquals(false, await { app.tryConfigureFromParams(null, it) })
        assertEquals(false, link("title=Notes&icon="))
        assertEquals(true, link("title=Notes&icon=https://e.org/n.png&source=https://e.org"))
        assertEquals(notes, app.getAppConfig())
        assertEquals(true, link("title=Other&icon=https://e.org/o.png"))
        assertEquals(notes, app.getAppConfig())
    }

    @Test
    fun configuresFromConfigServer() {
        // Serves notes.json under /configs, which configId=notes is expected to fetch.
        System.setProperty("config.host", serve("/configs/notes.json",
            """{"title": "Notes", "icon": "https://e.org/n.png", "source": "https://e.org"}"""))
        assertEquals(true, link("configId=notes"))
        assertEquals(notes, app.getAppConfig())
    }

    @Test
    fun configServerFailuresLeaveAppUnconfigured() {
        System.setProperty("config.host", serve("/configs/notitle.json", """{"icon": "https://e.org/n.png"}"""))
        // configId=missing gets a 404 and notitle has no title, so both must return false and
        // leave the app unconfigured.
        assertEquals(false, link("configId=missing"))
        assertEquals(false, link("configId=notitle"))
        assertFalse(app.isConfigured())
    }

    @Test
    fun configuresFromSourcePage() {
        // The main-box-title heading and the div's data-bgsrc supply the name and icon, and the
        // description is built from the page address.
        val main = serve("/app", """<h1 class="main-box-title">Notes</h1><h1>Other</h1>
            <div class="image-single lazyload imgload" data-bgsrc="https://e.org/n.png"></div>""") + "/app"
        assertEquals(true, await { app.manuallyConfigureApp(main, it) })
        assertEquals(AppConfig("Notes", "Aplikacja pobrana z $main", "https://e.org/n.png", main), app.getAppConfig())

        app.resetConfiguration()
        // With data-bgsrc empty, the icon is expected to come from the style's background-image
        // url and the title from the first h1.
        val styled = serve("/app", """<h1>First</h1><div class="image-single lazyload imgload"
            data-bgsrc="" style="background-image: url('https://e.org/s.png')"></div>""") + "/app"
        assertEquals(true, link("source=$styled"))
        assertEquals(AppConfig("First", "Aplikacja pobrana z $styled", "https://e.org/s.png", styled), app.getAppConfig())

        app.resetConfiguration()
        // The relative icon href is expected to resolve against the page address, giving /i.png on
        // the same server.
        val plain = serve("/app", """<h1>Plain</h1><link rel="icon" href="/i.png">""")
        assertEquals(true, await { app.manuallyConfigureApp("$plain/app", it) })
        assertEquals("$plain/i.png", app.getAppConfig().iconUrl)
    }

    @Test
    fun unreachableSourceLeavesAppUnconfigured() {
        // Binds and then closes a socket to get a port that nothing listens on, so the connection
        // is refused.
        val port = ServerSocket(0).use { it.localPort }
        assertEquals(false, link("source=http://127.0.0.1:$port/app"))
        assertFalse(app.isConfigured())
    }
}
