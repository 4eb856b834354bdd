/*
 * Shows a page in a WebView, hands any download it starts to the activity, and shows a progress
 * bar with a message above the page while the download runs. The download listener reads the
 * cookie stored for the file's URL and passes it, with the user agent, to downloadPdfWithProgress.
 * Each of the three callbacks switches to the UI thread before writing progress, since that write
 * recomposes the column. On success the activity opens the file; on error a Toast shows the
 * message; both clear the bar.
 */
package com.zalvaro.branchlogin

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun WebViewScreen(startUrl: String, activity: MainActivity) {
    // Percent and message of the running download; null when none runs.
    var progress by remember { mutableStateOf<Pair<Int, String>?>(null) }

    Column(Modifier.fillMaxSize()) {
        progress?.let { (percent, message) ->
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            Text(message)
        }
        // Weight 1 gives the page all the height the bar and message leave free.
        AndroidView(
            modifier = Modifier.weight(1f),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    CookieManager.getInstance().setAcceptCookie(true)
                    // Keeps the site's pages, and its session cookie, inside this WebView.
                    webViewClient = WebViewClient()
                    setDownloadListener { url, userAgent, _, _, _ ->
                        // The session cookie makes the site answer with the PDF, not its login page.
                        val cookie = CookieManager.getInstance().getCookie(url)
                        activity.downloadPdfWithProgress(
                            context, url, userAgent, cookie,
                            onProgress = { percent, message ->
                                activity.runOnUiThread { progress = percent to message }
                            },
                            onDone = { file ->
                                activity.runOnUiThread {
                                    // Clearing the state removes the bar and message before the
                                    // viewer opens.
                                    progress = null
                                    activity.openDownloadedPdf(context, file)
                                }
                            },
                            onError = { message ->
                                activity.runOnUiThread {
                                    progress = null
                                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                                }
                            }
                        )
                    }
                    // Loading happens only after the client and listener are set, so the first
                    // page already runs with both.
                    loadUrl(startUrl)
                }
            }
        )
    }
}
