/*
 * Runs the full update path inside the app. Host.freshUpdates clears the cached offer and updater
 * and sets the installed signer. The store's offer then shows the bar, a click downloads and
 * checks the APK, and later clicks lead to the unknown-sources setting and then to the installer.
 * A second test drives PrivateApkUpdate directly with edited offers to check each refusal and
 * cancellation. The finders rely on the bar coming first in the view tree.
 */
package br.com.bribevan.entregas

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import br.com.bribevan.entregas.Host.all
import br.com.bribevan.entregas.Host.await
import br.com.bribevan.entregas.Host.content
import br.com.bribevan.entregas.Host.launch
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @Before
    fun store() {
        Host.start()
    }

    /** The update bar comes first on the screen: the bell, the message, the button. */
    private fun MainActivity.bar() = content().all<FoxIcon>().first().parent as View

    /**
     * The bar precedes screen, so the first Button found is the bar's.
     */
    private fun MainActivity.button() = content().all<Button>().first()

    private fun MainActivity.barTexts() = listOf(content().all<TextView>().first().text.toString(), button().text.toString())

    @Test
    fun offerDownloadsToReadyAndInstalls() {
        // The installed app is signed with the same key as the served APK, so the download passes
        // its signer check.
        Host.freshUpdates("release")
        val activity = launch()
        await { activity.bar().visibility == View.VISIBLE }
        assertEquals(listOf("Nova versão disponível.", "Baixar atualização"), activity.barTexts())
        activity.button().performClick()
        await { activity.barTexts()[1] == "Instalar atualização" }
        assertEquals("Download conferido. Toque em Instalar atualização.", activity.barTexts()[0])
        // Exactly one file remains in app_updates, and it matches the served APK byte for byte.
        val file = File(activity.cacheDir, "app_updates").listFiles()!!.single()
        assertEquals(File("target/update/entregas.apk").readBytes().toList(), file.readBytes().toList())

        val again = launch()
        // A new activity shows the ready state at once, because the updater and the offer persist
        // within the process.
        assertEquals(listOf(View.VISIBLE, "Instalar atualização"), listOf(again.bar().visibility, again.barTexts()[1]))
        again.button().performClick()
        // Install permission is not yet granted, so the first click opens the setting for this
        // package instead of the installer.
        val settings = shadowOf(again).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:br.com.bribevan.entregas", settings.action to settings.dataString)
        shadowOf(again.packageManager).setCanRequestPackageInstalls(true)
        again.button().performClick()
        val installer = shadowOf(again).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        // The installer receives a FileProvider URI under app_updates with a read grant.
        assertEquals("content://br.com.bribevan.entregas.fileprovider/app_updates/${file.name}", installer.dataString)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    private fun offer() = JSONObject(java.net.URL(StoreUpdates.BASE + "api.php?app=entregas").readText()).getJSONObject("aplicativo")

    /**
     * Starts a download and returns the state once the job is no longer busy.
     */
    private fun outcome(update: PrivateApkUpdate, release: JSONObject): PrivateApkUpdate.State {
        update.download(release)
        await { !update.state.busy }
        return update.state
    }

    @Test
    fun downloadRefusesAnotherPackageAnOldVersionAnotherSignerAndStopsWhenCancelled() {
        // The installed app carries a different signer, so even the unedited offer is refused.
        Host.freshUpdates("other")
        val app = RuntimeEnvironment.getApplication()
        val update = PrivateApkUpdate.get(app, StoreUpdates.BASE, "${app.packageName}.fileprovider")
        // Changing the package or setting an edited version code gives the same refusal message.
        assertEquals("Pacote ou versão incompatível.", outcome(update, offer().put("package", "br.com.outro")).message)
        assertEquals("Pacote ou versão incompatível.", outcome(update, offer().put("version_code", 12)).message)
        assertEquals("A assinatura difere do aplicativo instalado. Contate o suporte.", outcome(update, offer()).message)

        update.download(offer())
        update.cancel()
        // Cancelling right after starting must leave the phase at IDLE and no file, partial or
        // whole, in app_updates once the worker has stopped.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PrivateApkUpdate.Phase.IDLE, update.state.phase)
        assertEquals(0, File(app.cacheDir, "app_updates").listFiles()!!.size)
    }
}
