/*
 * Drives the helpers that the page reaches as "Entregas" against the server that Host starts:
 * camera and gallery photos, location, and signature. Each test logs in as motorista with saving
 * off, then replays the WebView's login post through Host.browse to get the session cookie and the
 * page's csrf token. The tests then call the interface object directly, as page script would.
 * Replies are read from the last JavaScript the WebView evaluated, and worker-thread results are
 * awaited by pumping the main looper.
 */
package br.com.bribevan.entregas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.webkit.CookieManager
import androidx.core.content.FileProvider
import br.com.bribevan.entregas.Host.all
import br.com.bribevan.entregas.Host.await
import br.com.bribevan.entregas.Host.content
import br.com.bribevan.entregas.Host.enter
import br.com.bribevan.entregas.Host.launch
import br.com.bribevan.entregas.Host.web
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class DeliveryHelpersTest {
    private lateinit var activity: MainActivity
    private lateinit var page: MainActivity.Entregas
    private lateinit var csrf: String

    @Before
    fun login() {
        Host.start()
        activity = launch()
        activity.enter("motorista", "1234", false)
        csrf = Host.browse(activity.web()!!)
        // This is the same object the activity registered for the page, taken from the shadow's
        // interface table.
        page = shadowOf(activity.web()!!).getJavascriptInterface("Entregas") as MainActivity.Entregas
    }

    /**
     * Holds only the latest evaluated script, so each check sees the most recent reply to the
     * page; null means no reply was sent yet.
     */
    private fun called() = shadowOf(activity.web()!!).lastEvaluatedJavascript

    /** The page function's one string argument, as JavaScript reads it. */
    private fun argument(function: String) = JSONArray("[" + called()!!.removePrefix("$function(").removeSuffix(")") + "]").getString(0)

    /**
     * Takes the pending startActivityForResult, delivers the given result as the system would, and
     * returns the intent so its action can be checked.
     */
    private fun answer(result: Int, data: Intent?): Intent {
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, result, data)
        return request.intent
    }

    /** The page's photo reply: what the server stored under that name, compared with the bytes sent. */
    private fun uploaded(bytes: ByteArray) {
        // Waits until the reply's byte count matches, because called() may still hold an earlier
        // onFoto reply from the same test. The stored file, named by "arquivo", must then equal
        // the bytes sent.
        await { called() != null && JSONObject(argument("onFoto")).getInt("bytes") == bytes.size }
        val reply = JSONObject(argument("onFoto"))
        assertArrayEquals(bytes, File("target/uploads", reply.getString("arquivo")).readBytes())
    }

    @Test
    fun cameraAndGalleryPhotosUploadAndTheReplyReachesThePage() {
        page.tirarFoto(csrf)
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture intent carries the output URI. The test writes the photo there itself, and
        // the OK result comes with no data, so the photo arrives through the file.
        @Suppress("DEPRECATION") val target = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(target)!!.use { it.write("foto da câmera".toByteArray()) }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        uploaded("foto da câmera".toByteArray())

        page.escolherFoto(csrf)
        // The picked file goes under cacheDir/camera so that FileProvider can serve it as the
        // content URI returned from ACTION_OPEN_DOCUMENT.
        val picked = File(activity.cacheDir, "camera/galeria.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Activity.RESULT_OK,
            Intent().setData(FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", picked))).action)
        uploaded(byteArrayOf(1, 2, 3, 4))
    }

    @Test
    fun photoFailures() {
        page.tirarFoto(csrf)
        answer(Activity.RESULT_CANCELED, null)
        // A cancelled capture must leave no file behind in the camera cache folder.
        assertEquals(0, File(activity.cacheDir, "camera").listFiles()!!.size)

        page.escolherFoto(csrf)
        // A URI pointing at a file that does not exist is refused while reading, with a toast and
        // no upload.
        answer(Activity.RESULT_OK, Intent().setData(Uri.parse("content://${activity.packageName}.fileprovider/camera/ausente.jpg")))
        assertEquals("Não foi possível ler a imagem selecionada.", ShadowToast.getTextOfLatestToast())

        val picked = File(activity.cacheDir, "camera/galeria.jpg").apply { writeBytes(byteArrayOf(9)) }
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", picked)
        // A wrong csrf token reaches the server and comes back as the 403 message.
        page.escolherFoto("outro")
        answer(Activity.RESULT_OK, Intent().setData(uri))
        await { ShadowToast.getTextOfLatestToast() == "Falha ao enviar foto (HTTP 403)." }

        // Without cookies there is no session, and the server's reply becomes the toast. The null
        // check confirms that no onFoto reply reached the page during this test.
        CookieManager.getInstance().removeAllCookies(null)
        page.escolherFoto(csrf)
        answer(Activity.RESULT_OK, Intent().setData(uri))
        await { ShadowToast.getTextOfLatestToast() == "Entre novamente para enviar fotos." }
        assertNull(called())
    }

    @Test
    fun locationFixOrNone() {
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        page.localizacao()
        // Permissions were requested in onCreate but not granted, so the page gets null for both
        // coordinates.
        await { called() == "onLocalizacao(null,null)" }

        // After granting coarse location and enabling the network provider, a simulated fix
        // reaches the page with its numbers as written.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = activity.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        page.localizacao()
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = -23.55; longitude = -46.63; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        await { called() == "onLocalizacao(-23.55,-46.63)" }
    }

    @Test
    fun signatureIsSentEncodedOrEmpty() {
        page.assinatura()
        await { activity.content().all<SignatureView>().isNotEmpty() }
        val pad = activity.content().all<SignatureView>().single()
        // Draws one stroke from x 10 to 80 at y 40: down, move, up.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 80f, MotionEvent.ACTION_UP to 80f)) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 40f, 0))
        }
        activity.content().all<FoxIcon>().single { it.contentDescription == "Enviar assinatura" }.performClick()
        assertTrue(argument("onAssinatura").startsWith("data:image/png;base64,"))
        // Sending removes the panel, so no SignatureView is left on screen.
        assertTrue(activity.content().all<SignatureView>().isEmpty())

        page.assinatura()
        await { activity.content().all<SignatureView>().isNotEmpty() }
        activity.content().all<FoxIcon>().single { it.contentDescription == "Enviar assinatura" }.performClick()
        // A panel left untouched sends an empty string, and the activity keeps running.
        assertEquals("onAssinatura(\"\")", called())
        assertFalse(activity.isFinishing)
    }
}
