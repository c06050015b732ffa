package br.com.bribevan.entregas

import android.app.Activity
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object StoreUpdates {
    // The system property entregas.store.base points the checks at another store.
    val BASE = System.getProperty("entregas.store.base") ?: "https://updates.example/public/"
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var busy = false
    @Volatile private var cached: JSONObject? = null
    private var lastCheck = 0L

    fun current(): JSONObject? = cached?.let { JSONObject(it.toString()) }

    fun check(activity: Activity, done: (JSONObject) -> Unit) {
        val now = SystemClock.elapsedRealtime()
        if (busy || (lastCheck > 0 && now - lastCheck < 300_000)) return
        busy = true
        lastCheck = now
        worker.execute {
            runCatching {
                val address = BASE + "api.php?app=entregas"
                val connection = URL(address).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 7_000
                    connection.readTimeout = 10_000
                    connection.instanceFollowRedirects = false
                    require(connection.responseCode == 200)
                    val text = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
                    require(text.length < 128 * 1024)
                    val release = JSONObject(text).getJSONObject("aplicativo")
                    require(release.optBoolean("ativo") &&
                        release.optString("package") == activity.packageName &&
                        release.optInt("version_code") > 12)
                    // The package must be served from the store's own origin and path
                    val base = URL(BASE)
                    val packageUrl = URL(release.getString("url"))
                    require(packageUrl.protocol == base.protocol &&
                        packageUrl.host == base.host &&
                        packageUrl.port == base.port &&
                        packageUrl.path.startsWith(base.path) &&
                        packageUrl.userInfo == null)
                    release
                } finally {
                    connection.disconnect()
                }
            }.also { busy = false }
                .onSuccess { release ->
                    cached = release
                    activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) done(release) }
                }
        }
    }
}
