/*
 * Tests the login screen, the WebView's link handling and back key, and AppServer.trusted against
 * the server Host starts before each test. The PostingWebView shadow records the login post
 * instead of sending it, so the tests read the url and form directly and call Host.browse only
 * where a real reply is needed. Native graphics mode lets picture() render the real views into PNG
 * files under target/screens. Each launch() builds a new activity over the same preferences within
 * a test, which is how saved fields are checked across launches.
 */
package br.com.bribevan.entregas

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import br.com.bribevan.entregas.Host.all
import br.com.bribevan.entregas.Host.content
import br.com.bribevan.entregas.Host.enter
import br.com.bribevan.entregas.Host.launch
import br.com.bribevan.entregas.Host.web
import java.io.File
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private lateinit var root: String

    @Before
    fun server() {
        root = Host.start()
    }

    private fun Activity.picture(name: String) {
        val view = window.decorView
        // The bitmap is sized to the laid-out window, so the PNG shows exactly what the screen
        // drew.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile.apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: $file")
    }

    @Test
    fun loginPostsTheFormShowsTheWebAppAndKeepsTheSavedPassword() {
        val activity = launch()
        activity.picture("login")
        // user, lock, eye, and the bell of the hidden update bar
        assertEquals(4, activity.content().all<FoxIcon>().size)
        activity.enter("motorista", "1234", true)
        val web = activity.web()!!
        val posted = Shadow.extract<PostingWebView>(web).posted!!
        assertEquals(AppServer.START, posted.first)
        // With no characters that need encoding, the body is the plain form.
        assertEquals("usuario=motorista&senha=1234", String(posted.second))
        assertTrue(Host.browse(web).isNotEmpty())
        activity.picture("webapp")

        val again = launch()
        // A second launch shows the saved name and password, and the toggle is on because "senha"
        // is stored.
        assertEquals(listOf("motorista", "1234"), again.content().all<EditText>().map { it.text.toString() })
        assertTrue(again.content().all<FoxToggle>().single().isChecked)
    }

    @Test
    fun emptyFieldOrToggleOff() {
        val activity = launch()
        activity.enter("motorista", "", false)
        assertEquals("Informe usuário e senha.", ShadowToast.getTextOfLatestToast())
        // The empty password is refused before posting, so the WebView never replaces the form.
        assertNull(activity.web())

        activity.enter("motorista", "1234", true)
        // This launch keeps the prefilled fields and logs in with the toggle off, which removes
        // "senha". The third launch therefore shows only the user name.
        launch().enter(null, null, false)
        assertEquals(listOf("motorista", ""), launch().content().all<EditText>().map { it.text.toString() })
    }

    @Test
    fun trustedLinksLoadInsideOthersOpenOutsideAndBackGoesBackInTheWebView() {
        val activity = launch()
        activity.enter("motorista", "1234", false)
        val web = activity.web()!!
        // A minimal request in which only the url matters to the client.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadowOf(web).webViewClient
        // An address under AppServer.BASE stays in the WebView. A foreign one returns true and
        // starts ACTION_VIEW with that address.
        assertFalse(client.shouldOverrideUrlLoading(web, request(AppServer.BASE + "entregas.php?id=7")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/rota")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://maps.example/rota", outside.action to outside.dataString)

        shadowOf(web).setCanGoBack(true)
        // With history available, back calls goBack once and does not finish; without history, it
        // finishes.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trustedNeedsTheSameSchemeHostPortAndPath() {
        val base = Uri.parse(AppServer.BASE)
        assertTrue(AppServer.trusted(Uri.parse(AppServer.START)))
        // The same base is refused with its port plus one, with https instead of http, or with a
        // different path under the same root.
        assertFalse(AppServer.trusted(base.buildUpon().encodedAuthority("${base.host}:${base.port + 1}").build()))
        assertFalse(AppServer.trusted(base.buildUpon().scheme("https").build()))
        assertFalse(AppServer.trusted(Uri.parse(root + "outra/index.php")))
    }
}
