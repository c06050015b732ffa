/*
 * Installs a process-wide crash hook at startup. The hook overwrites last_crash.log in filesDir
 * with a header line and at most 16,000 characters of the stack trace.
 */
package br.com.bribevan.entregas

import android.app.Application
import android.os.Build
import android.os.Process
import java.io.File
import java.util.Date

class FoxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Save the last crash to a file before handing it to the previous handler
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                File(filesDir, "last_crash.log").writeText(
                    "Delivery App 2.1.7 / Android ${Build.VERSION.SDK_INT} / ${Date()}\n" +
                        error.stackTraceToString().take(16_000)
                )
            }
            // Without an earlier handler, the process is killed directly once the log is written.
            previous?.uncaughtException(thread, error) ?: Process.killProcess(Process.myPid())
        }
    }
}
