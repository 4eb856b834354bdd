/*
 * Hosts a web login page in a Compose WebView screen, downloads PDFs from that site on a worker
 * thread, and hands them to a viewer or share sheet. At startup it enables WebView debugging only
 * for debuggable builds and deletes cached PDFs older than a day, and then builds the UI.
 * Downloads are saved into the app cache directory, and openDownloadedPdf exposes them through a
 * FileProvider URI. If no app can view PDFs, the file is shared instead. The cache cleanup at each
 * launch is what removes those saved files later.
 */
package com.zalvaro.branchlogin

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The activity is passed to WebViewScreen, which gets access to the public download and open
 * methods.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 🔍 WebView debugging enable (for DevTools) in debuggable builds only
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        // 🧹 Clean old PDFs in cache (older than 24 hours)
        cleanOldPdfCache(cacheDir, olderThanHours = 24)

        setContent {
            MaterialTheme {
                WebViewScreen(
                    startUrl = "https://institute.example/abacus/login.php",
                    activity = this
                )
            }
        }
    }

    // ---------------------------------------------------------
    // Open or share the downloaded PDF
    // ---------------------------------------------------------
    private fun openPdfFile(context: Context, file: File) {
        try {
            val authority = "$packageName.provider"
            // The authority must match a FileProvider declared in the manifest, and the file must
            // lie inside one of its configured paths, or getUriForFile throws and the generic
            // catch shows a toast.
            val uri: Uri = FileProvider.getUriForFile(this, authority, file)

            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/pdf")
                // The read grant lets the viewer app read the content URI, and NO_HISTORY keeps
                // that viewer out of the back stack once the user leaves it.
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NO_HISTORY
                )
            }
            context.startActivity(viewIntent)

        } catch (e: ActivityNotFoundException) {
            // No PDF viewer app → use share
            sharePdfFile(file)
        } catch (e: Exception) {
            // Other failures, such as a bad authority or path, only produce a toast and are not
            // passed on to the share fallback.
            Toast.makeText(this, "Open failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun sharePdfFile(file: File) {
        try {
            val authority = "$packageName.provider"
            val uri: Uri = FileProvider.getUriForFile(this, authority, file)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser lets the user pick any app that accepts a PDF stream, and the read grant
            // travels with the shared URI.
            startActivity(Intent.createChooser(shareIntent, "Share PDF"))
        } catch (e: Exception) {
            Toast.makeText(this, "Share failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // ---------------------------------------------------------
    // PDF download
    // ---------------------------------------------------------

    /**
     * Downloads a PDF on a background thread, following up to 5 redirects manually,
     * and reports progress, the saved file or an error through the callbacks.
     */
    fun downloadPdfWithProgress(
        context: Context,
        downloadUrl: String,
        userAgent: String?,
        cookie: String?,
        onProgress: (Int, String) -> Unit,
        onDone: (File) -> Unit,
        onError: (String) -> Unit
    ) {
        // All callbacks run on this worker thread, not the main thread, so callers must post any
        // UI work back to the main thread themselves.
        Thread {
            try {
                var currentUrl = downloadUrl
                var finalConn: HttpURLConnection? = null
                val firstUrl = URL(downloadUrl)

                // At most five requests are made. For example, a 302 to a relative path such as
                // "/files/a.pdf" is resolved against the current URL and then requested on the
                // next pass.
                for (redirects in 0..4) {
                    val url = URL(currentUrl)
                    val conn = (url.openConnection() as HttpURLConnection).apply {
                        // Redirects are followed by hand so that the User-Agent and (on the same host)
                        // Cookie headers are set again on every hop and relative Location values can be resolved.
                        instanceFollowRedirects = false
                        requestMethod = "GET"
                        connectTimeout = 20000
                        readTimeout = 30000

                        if (!userAgent.isNullOrEmpty()) {
                            setRequestProperty("User-Agent", userAgent)
                        }
                        // The cookie is sent only to the first URL's host. With an https start, a
                        // hop down to http gets no cookie, because both sides of the protocol test
                        // are false.
                        if (!cookie.isNullOrEmpty() && url.host == firstUrl.host &&
                            (url.protocol == "https" || firstUrl.protocol == "http")
                        ) {
                            // forward session cookie to its own host, never from https down to http
                            setRequestProperty("Cookie", cookie)
                        }
                        setRequestProperty("Accept", "application/pdf,*/*")
                        setRequestProperty("Connection", "keep-alive")
                    }
                    finalConn = conn

                    val code = conn.responseCode
                    val loc = conn.getHeaderField("Location")

                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        if (!loc.isNullOrEmpty()) {
                            currentUrl = URL(url, loc).toString()
                            conn.disconnect()
                            continue
                        }
                    }

                    // Reached on any non-redirect status or on a redirect without a Location
                    // header. Either way, this connection is the one inspected below.
                    break
                }

                val conn = finalConn ?: throw Exception("No connection")

                val code = conn.responseCode
                val ctype = (conn.contentType ?: "").lowercase()
                val cd = conn.getHeaderField("Content-Disposition") ?: ""

                // Only a plain 200 is accepted, so a 206 or a redirect chain that ends without a
                // Location also lands here.
                if (code != 200) {
                    conn.disconnect()
                    onError("Download failed: HTTP $code")
                    return@Thread
                }

                val isPdfFinal = ctype.contains("application/pdf") ||
                        cd.lowercase().contains(".pdf") ||
                        currentUrl.lowercase().contains("print_student.php") ||
                        currentUrl.lowercase().endsWith(".pdf")

                if (!isPdfFinal) {
                    conn.disconnect()
                    onError("Not a PDF. Got: $ctype (maybe session/login required)")
                    return@Thread
                }

                var fileName = URLUtil.guessFileName(currentUrl, cd, conn.contentType)
                // For example, a guessed name of "form" becomes "form.pdf", so the cache cleanup
                // and PDF viewers both recognise the file.
                if (!fileName.lowercase().endsWith(".pdf")) fileName += ".pdf"

                // Files with the same guessed name overwrite each other in the cache.
                val outFile = File(context.cacheDir, fileName)

                // This is -1 when the server sends no Content-Length, and then no percentage
                // updates are reported until completion.
                val total = conn.contentLengthLong
                var downloaded = 0L

                onProgress(0, "Downloading admission form...")

                conn.inputStream.use { input ->
                    FileOutputStream(outFile).use { output ->
                        val buffer = ByteArray(1024 * 16)
                        var read: Int

                        while (input.read(buffer).also { read = it } > 0) {
                            output.write(buffer, 0, read)
                            downloaded += read

                            if (total > 0) {
                                // For example, 50,000 of 200,000 bytes gives 25. The clamp keeps
                                // the value within 0 to 100 if more bytes arrive than announced.
                                val percent = ((downloaded.toDouble() / total) * 100.0)
                                    .coerceIn(0.0, 100.0)
                                    .roundToInt()

                                onProgress(percent, "Downloading admission form... $percent%")
                            }
                        }
                    }
                }

                conn.disconnect()

                // A body under 1000 bytes is treated as a server error page. The small file stays
                // in the cache until the startup cleanup removes it.
                if (outFile.length() < 1000) {
                    onError("PDF too small (server returned error page).")
                    return@Thread
                }

                onProgress(100, "Download complete ✅")
                onDone(outFile)

            } catch (e: Exception) {
                // Malformed URLs, timeouts and I/O errors all end here, so each download reaches
                // onError or onDone.
                onError("Download failed: ${e.message}")
            }
        }.start()
    }

    // ---------------------------------------------------------
    // Small helper: clean old PDF cache files
    // ---------------------------------------------------------
    private fun cleanOldPdfCache(dir: File, olderThanHours: Int) {
        try {
            // For 24 hours this subtracts 86,400,000 ms from the current time.
            val threshold = System.currentTimeMillis() - (olderThanHours * 60L * 60L * 1000L)
            // listFiles returns null if the directory cannot be read, and then nothing is cleaned.
            val files = dir.listFiles() ?: return
            for (f in files) {
                // Only top-level files are checked. Subdirectories of the cache are left alone.
                if (!f.isFile) continue
                if (f.name.lowercase().endsWith(".pdf") && f.lastModified() < threshold) {
                    runCatching { f.delete() }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * This public entry point is for callers outside the class, such as the WebView screen after
     * onDone delivers the file.
     */
    fun openDownloadedPdf(context: Context, file: File) {
        openPdfFile(context, file)
    }

}
