/*
 * Prints a pending document from the view model through the Android print framework. While
 * vm.printDocument is set, its HTML is loaded into an off-screen WebView with scripts, file
 * access, content access and network loads switched off. When the page finishes, a print adapter
 * from that WebView goes to the system PrintManager. The resulting job is then polled until it
 * ends, and any error is shown in a dialog.
 */
package com.mellerix.pda

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

@Composable
fun NativePrint(vm: PdaViewModel) {
    // Returning early sets up no effect or dialog, and doc keys all state and effects below.
    val doc = vm.printDocument ?: return
    val context = LocalContext.current
    // Keyed on doc, so each new document starts with no job and no error.
    val printJob = remember(doc) { mutableStateOf<PrintJob?>(null) }
    val printError = remember(doc) { mutableStateOf("") }

    // Each new doc gets a fresh WebView, and onDispose destroys the previous one.
    DisposableEffect(doc) {
        val printWebView = WebView(context)
        // Guards against starting a second print job when the page finishes loading again.
        var started = false
        printWebView.settings.javaScriptEnabled = false
        printWebView.settings.allowFileAccess = false
        printWebView.settings.allowContentAccess = false
        printWebView.settings.blockNetworkLoads = true
        printWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView, url: String) {
                if (started) return
                started = true
                try {
                    val title = doc.optString("title", "示例物流单据")
                    val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
                    val attributes = PrintAttributes.Builder()
                        .build()
                    printJob.value = printManager.print(title, webView.createPrintDocumentAdapter(title), attributes)
                } catch (error: Exception) {
                    printError.value = "无法打开系统打印服务：${error.message.orEmpty()}"
                }
            }
        }
        // With a null base URL and network loads blocked, the page renders only from its own
        // markup.
        printWebView.loadDataWithBaseURL(
            null,
            doc.optString("html"),
            "text/html",
            "UTF-8",
            null
        )
        onDispose {
            printWebView.stopLoading()
            printWebView.destroy()
        }
    }

    // Runs again each time a job is stored. State is polled every 500 ms: a job that completes at
    // 1.2 s is seen on the fourth check, at 1.5 s.
    LaunchedEffect(printJob.value) {
        val job = printJob.value ?: return@LaunchedEffect
        while (!job.isCompleted && !job.isCancelled && !job.isFailed) {
            delay(500)
        }
        // A completed or cancelled job calls consumePrint; only a failed job keeps the request and
        // shows the error.
        if (job.isFailed) {
            printError.value = "打印任务失败，请检查系统打印服务后重新打印。"
        } else {
            vm.consumePrint()
        }
    }

    if (printError.value.isNotEmpty()) {
        // Dismissing the dialog and pressing its button both call consumePrint.
        AlertDialog(
            onDismissRequest = vm::consumePrint,
            confirmButton = {
                TextButton(onClick = vm::consumePrint) { Text("关闭") }
            },
            title = { Text("打印未启动") },
            text = { Text(printError.value) }
        )
    }
}
