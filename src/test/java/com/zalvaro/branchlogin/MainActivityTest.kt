/*
 * Runs MainActivity under Robolectric against a local HTTP server on a free port, with a session
 * cookie set for that server before each test. The start helper builds the activity and finds its
 * WebView in the view tree. The download helper fires the WebView's download listener the way the
 * page would, then polls until a Toast shows or an activity starts. The tests cover the start
 * page, cache cleanup, a signed-in download, cookie scoping by host, the share fallback, and
 * downloads the app must refuse.
 */
package com.zalvaro.branchlogin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Counting byte values, so a copy that is cut short or reordered fails assertArrayEquals.
     */
    private val pdf = ByteArray(4000) { it.toByte() }
    private val formUri = Uri.parse("content://com.zalvaro.branchlogin.provider/pdfs/form.pdf")
    /**
     * Port 0 lets the system choose a free port; tests read it back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Path -> status, Content-Type, body or Location. */
    private fun serve(path: String, code: Int, type: String, body: Any) = server.createContext(path) {
        val headers = it.requestHeaders
        // Only /form.pdf checks sign-in, and it needs both the exact cookie and the user agent the
        // download helper sends.
        val signedIn = headers.getFirst("Cookie") == "session=abc" && headers.getFirst("User-Agent") == "Agent"
        // A request that is not signed in is sent to /login, which answers with HTML.
        val (c, t, b) = if (path != "/form.pdf" || signedIn) Triple(code, type, body) else Triple(302, "", "/login")
        it.responseHeaders.add("Content-Type", t)
        // A String body is a redirect target, sent as Location.
        if (b is String) it.responseHeaders.add("Location", b)
        // A length of -1 means the response has no body.
        it.sendResponseHeaders(c, if (b is ByteArray) b.size.toLong() else -1)
        it.responseBody.use { out -> if (b is ByteArray) out.write(b) }
    }

    @Before
    fun startServer() {
        // FileProvider keeps each authority's paths in a static map, and each test has another cacheDir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        serve("/print", 302, "", "form.pdf")
        serve("/form.pdf", 200, "application/pdf", pdf)
        serve("/missing", 404, "text/html", "gone".toByteArray())
        serve("/login", 200, "text/html", "<html>login</html>".toByteArray())
        serve("/tiny.pdf", 200, "application/pdf", ByteArray(500))
        serve("/loop", 302, "", "/loop")
        server.start()
        CookieManager.getInstance().setCookie("http://127.0.0.1:${server.address.port}/", "session=abc")
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Depth-first search that returns the first WebView found.
     */
    private fun View.findWebView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.let { group ->
        (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() }
    }

    private fun start(): Pair<MainActivity, WebView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs posted main-looper work so composition has created the WebView.
        shadowOf(Looper.getMainLooper()).idle()
        return activity to activity.window.decorView.findWebView()!!
    }

    /** Starts a download through the page's listener and waits until a Toast shows or an activity starts. */
    private fun download(path: String): MainActivity {
        val (activity, webView) = start()
        val url = "http://127.0.0.1:${server.address.port}$path"
        // Passes the user agent that /form.pdf requires.
        shadowOf(webView).downloadListener.onDownloadStart(url, "Agent", "", "application/pdf", 0)
        // Waits at most ten seconds; idling the looper runs the callbacks posted with
        // runOnUiThread.
        val end = System.currentTimeMillis() + 10_000
        while (ShadowToast.getLatestToast() == null && shadowOf(activity).peekNextStartedActivity() == null &&
            System.currentTimeMillis() < end
        ) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    @Test
    fun startShowsLoginPageWithJavaScript() {
        val webView = start().second
        assertEquals("https://institute.example/abacus/login.php", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun startDeletesOnlyPdfsOlderThanADay() {
        val cache = RuntimeEnvironment.getApplication().cacheDir
        // Twenty-five hours ago, just over a day.
        val old = System.currentTimeMillis() - 25 * 60 * 60 * 1000L
        val files = listOf("old.PDF", "fresh.pdf", "old.txt").map { File(cache, it).apply { writeText("x") } }
        files[0].setLastModified(old)
        files[2].setLastModified(old)
        start()
        // The old PDF is removed even though its extension is upper case; the fresh PDF and the
        // old text file stay.
        assertEquals(listOf(false, true, true), files.map { it.exists() })
    }

    @Test
    fun downloadWithSessionCookieThenOpenPdf() {
        // /print redirects to the relative path form.pdf, so the redirect must be followed with
        // the cookie.
        val activity = download("/print")
        assertArrayEquals(pdf, File(activity.cacheDir, "form.pdf").readBytes())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(formUri, intent.data)
        assertEquals("application/pdf", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun sessionCookieIsNotSentToAnotherHost() {
        // The same server under another host name gets no cookie, so it answers with the HTML
        // login page.
        serve("/away", 302, "", "http://localhost:${server.address.port}/form.pdf")
        val activity = download("/away")
        assertEquals("Not a PDF. Got: text/html (maybe session/login required)", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shareWhenNoPdfViewerIsInstalled() {
        val app = RuntimeEnvironment.getApplication()
        // With this on, starting an activity that nothing resolves fails, so the view intent finds
        // no viewer.
        shadowOf(app).checkActivities(true)
        // The system's chooser is the one activity there is.
        val chooser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER), chooser)
        val intent = shadowOf(download("/print")).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, intent.action)
        val send = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(formUri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun refusedDownloadsTellTheUserAndOpenNothing() {
        // With no cookie, /form.pdf redirects to the login page.
        CookieManager.getInstance().removeAllCookies(null)
        mapOf(
            "/missing" to "Download failed: HTTP 404",
            "/loop" to "Download failed: HTTP 302",
            "/form.pdf" to "Not a PDF. Got: text/html (maybe session/login required)",
            "/tiny.pdf" to "PDF too small (server returned error page).",
        ).forEach { (path, message) ->
            ShadowToast.reset()
            val activity = download(path)
            assertEquals(path, message, ShadowToast.getTextOfLatestToast())
            assertNull(path, shadowOf(activity).nextStartedActivity)
        }
    }
}
