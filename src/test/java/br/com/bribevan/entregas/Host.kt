/*
 * What the phone and the browser engine do around the app in a run: starts the server stand-in
 * (stubs/EntregasServer.java) once, points the app's settings at it, records what the WebView is
 * asked to post, and performs that post as a browser would, handing its cookie to CookieManager.
 */
package br.com.bribevan.entregas

import android.app.Activity
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import java.io.File
import java.net.HttpURLConnection
import java.security.KeyStore
import java.security.MessageDigest
import java.net.URL
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

object Host {
    fun start(): String {
        System.getProperty("entregas.server")?.let { return it }
        val process = ProcessBuilder("java", "stubs/EntregasServer.java", "--port", "0", "--user", "motorista:1234",
            "--apk", "target/update/entregas.apk", "--uploads", "target/uploads").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val root = process.inputStream.bufferedReader().readLine()
        System.setProperty("entregas.app.base", root + "entregas/")
        System.setProperty("entregas.store.base", root + "loja/public/")
        System.setProperty("entregas.server", root)
        return root
    }

    /** Sends what the WebView was asked to post, keeps the reply's cookie, returns the page's csrf. */
    fun browse(web: WebView): String {
        val (url, form) = Shadow.extract<PostingWebView>(web).posted!!
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.outputStream.use { it.write(form) }
        connection.getHeaderField("Set-Cookie")?.let { CookieManager.getInstance().setCookie(url, it) }
        val page = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return Regex("name=\"csrf\" content=\"(\\w+)\"").find(page)!!.groupValues[1]
    }

    fun launch(): MainActivity {
        // FileProvider keeps each authority's roots in a static cache; every test has another cacheDir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun Activity.content() = findViewById<View>(android.R.id.content)!!

    fun Activity.web() = content().all<WebView>().singleOrNull()

    fun Activity.enter(user: String?, password: String?, save: Boolean?) {
        val (userField, passwordField) = content().all<EditText>()
        user?.let { userField.setText(it) }
        password?.let { passwordField.setText(it) }
        save?.let { content().all<FoxToggle>().single().isChecked = it }
        content().all<Button>().single { it.text == "Entrar" }.performClick()
    }

    /** The signer that a key made by stubs/make-apk puts on an APK. */
    private fun signer(key: String): SigningInfo {
        val store = KeyStore.getInstance("PKCS12").apply { File("target/update/$key.p12").inputStream().use { load(it, "entregas".toCharArray()) } }
        return SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(store.getCertificate(key).encoded))) }
    }

    /**
     * A new process for the update jobs: no offer checked or cached, no updater yet, and the app
     * installed signed with the given key. Robolectric's package manager cannot parse an APK, so the
     * run hands it what Android reads from the served one (aapt's badging, the release signer) at the
     * paths where PrivateApkUpdate keeps its download.
     */
    fun freshUpdates(installedKey: String) {
        for ((type, name, value) in listOf(Triple(StoreUpdates::class.java, "lastCheck", 0L),
            Triple(StoreUpdates::class.java, "cached", null), Triple(PrivateApkUpdate::class.java, "instance", null))) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        val app = RuntimeEnvironment.getApplication()
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signer(installedKey)
        val apk = File("target/update/entregas.apk")
        val badging = ProcessBuilder("aapt", "dump", "badging", apk.path).start().inputStream.bufferedReader().readLine()
        val (name, code) = Regex("name='([^']+)' versionCode='(\\d+)'").find(badging)!!.destructured
        val archive = PackageInfo().apply { packageName = name; longVersionCode = code.toLong(); signingInfo = signer("release") }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val download = File(app.cacheDir, "app_updates/update-$code-${sha.take(12)}.apk").path
        packages.setPackageArchiveInfo(download, archive)
        packages.setPackageArchiveInfo("$download.part", archive)
    }

    /** Runs the main looper until done() holds, for work that a worker thread hands back. */
    fun await(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).tree() } } ?: emptyList())

    inline fun <reified T : View> View.all(): List<T> = tree().filterIsInstance<T>()
}

@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    var posted: Pair<String, ByteArray>? = null

    @Implementation
    protected fun postUrl(url: String, data: ByteArray) {
        posted = url to data
    }
}
