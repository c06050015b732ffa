/*
 * The launcher activity, built in code. It opens a login screen; Entrar posts usuario and senha to
 * AppServer.START in a WebView and shows the web app. Saved credentials live in the "login"
 * preferences: the user always, the password only while "Salvar minha senha" is on. The page
 * reaches the native helpers through the JavaScript interface "Entregas"; results come back as
 * calls of onFoto, onLocalizacao and onAssinatura. An offer from StoreUpdates shows the update
 * bar, which follows PrivateApkUpdate's state.
 */
package br.com.bribevan.entregas

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.net.URLEncoder
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * One WebView serves the whole session, and show() swaps the contents of screen between the login
 * form and that WebView. The update bar sits above screen and outside those swaps, so it stays
 * visible after login.
 */
class MainActivity : Activity() {
    /**
     * One colour is shared by the bar text, the login label and every icon that icon() makes.
     */
    private val ink = Color.rgb(25, 34, 51)
    /**
     * Holds "usuario" after every valid Entrar, and holds "senha" only while the toggle was on;
     * login() reads both keys back into the form.
     */
    private val prefs by lazy { getSharedPreferences("login", MODE_PRIVATE) }
    private lateinit var web: WebView
    private lateinit var screen: FrameLayout
    /**
     * The camera, location and updates helpers are lazy, so each is built on its first use inside
     * a running activity. updates uses the authority "$packageName.fileprovider", the same one the
     * installer intent carries in UpdatesTest.
     */
    private val camera by lazy { CameraHandler(this) }
    private val location by lazy { DeliveryLocation(this) }
    private val updates by lazy { PrivateApkUpdate.get(this, StoreUpdates.BASE, "$packageName.fileprovider") }
    private lateinit var bar: LinearLayout
    private lateinit var barText: TextView
    private lateinit var barButton: Button
    /**
     * Stays null until offer() subscribes. Keeping the unsubscribe function here blocks a second
     * subscription on later resumes and lets onDestroy detach render.
     */
    private var stopObserving: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Returning false lets the WebView load a trusted address itself. Any other
                // address opens in an outside ACTION_VIEW activity, and returning true keeps the
                // WebView where it is.
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    if (AppServer.trusted(request.url)) return false
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                    return true
                }
            }
        }
        // The interface is registered before enter() posts the first page. Its name is the global
        // that page scripts use to call the helpers.
        web.addJavascriptInterface(Entregas(), "Entregas")
        // The result of this request is not handled here. Until a location permission is granted,
        // localizacao answers the page with null coordinates, as DeliveryHelpersTest shows.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 1)
        screen = FrameLayout(this)
        barText = TextView(this).apply { setTextColor(ink); setPadding(dp(8), 0, dp(8), 0) }
        // A click goes to act(), which decides from the updater's current state, not from the
        // label shown on the button.
        barButton = Button(this).apply { setOnClickListener { act() } }
        // The bar starts GONE, and only render() makes it visible, so it appears once an offer is
        // being observed.
        bar = row(icon("bell"), barText, barButton).apply {
            visibility = View.GONE
            setBackgroundColor(Color.rgb(255, 224, 204))
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }
        (barText.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
        // The bar comes first in the vertical layout, and screen gets weight 1 so it takes all the
        // remaining height.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(bar)
            addView(screen, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
        show(login())
        // An offer already cached in this process shows the bar at once, without waiting for the
        // next check; onResume still runs the check each time.
        if (StoreUpdates.current() != null) offer()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. The callback can fire many times, because offer() subscribes only
        // once.
        StoreUpdates.check(this) { offer() }
    }

    private fun offer() {
        if (stopObserving == null) stopObserving = updates.observe(::render)
    }

    /**
     * Maps the updater's state to the bar. DOWNLOADING joins the message and the percent, so
     * message M at 40 reads "M 40%". IDLE uses a fixed text, and every other phase shows
     * state.message as it is.
     */
    private fun render(state: PrivateApkUpdate.State) {
        bar.visibility = View.VISIBLE
        barText.text = when (state.phase) {
            PrivateApkUpdate.Phase.IDLE -> "Nova versão disponível."
            PrivateApkUpdate.Phase.DOWNLOADING -> "${state.message} ${state.percent}%"
            else -> state.message
        }
        // busy is tested first, so any running job offers Cancelar whatever its phase. act() uses
        // the same order, so the action always matches the label.
        barButton.text = when {
            state.busy -> "Cancelar"
            state.phase == PrivateApkUpdate.Phase.READY -> "Instalar atualização"
            else -> "Baixar atualização"
        }
    }

    /**
     * Reads the state at click time. When no offer is cached, the else branch does nothing.
     */
    private fun act() {
        val state = updates.state
        when {
            state.busy -> updates.cancel()
            state.phase == PrivateApkUpdate.Phase.READY -> updates.install(this)
            else -> StoreUpdates.current()?.let(updates::download)
        }
    }

    /**
     * Removing all views also drops any signature panel that was overlaid on screen.
     */
    private fun show(view: View) {
        screen.removeAllViews()
        screen.addView(view)
    }

    /**
     * Converts dp to pixels and truncates. At a density of 1.5, dp(8) is 12 px, and dp(40) is 60
     * px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Each icon is 40dp square with 8dp of padding on every side, leaving 24dp for the drawing.
     */
    private fun icon(name: String) = FoxIcon(this, name, ink).apply {
        setPadding(dp(8), dp(8), dp(8), dp(8))
        layoutParams = LinearLayout.LayoutParams(dp(40), dp(40))
    }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL
        // Each EditText gets width 0 and weight 1, so it fills the width left over. Other views
        // keep the layout params they already have, such as 40dp for an icon and 52x32dp for the
        // toggle.
        views.forEach { if (it is EditText) addView(it, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)) else addView(it) }
    }

    private fun login(): View {
        val hidden = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        val user = EditText(this).apply { hint = "Usuário"; setSingleLine(); setText(prefs.getString("usuario", "")) }
        val password = EditText(this).apply { hint = "Senha"; inputType = hidden; setText(prefs.getString("senha", "")) }
        val eye = icon("eye").apply {
            contentDescription = "Mostrar senha"
            setOnClickListener {
                // The eye switches between plain text and hidden by comparing with the exact
                // hidden type. Moving the selection keeps the cursor at the end after the change.
                password.inputType = if (password.inputType == hidden) InputType.TYPE_CLASS_TEXT else hidden
                password.setSelection(password.length())
            }
        }
        val save = FoxToggle(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(52), dp(32))
            // The toggle starts on exactly when a password is stored, the same rule that enter()
            // applies when saving.
            isChecked = prefs.contains("senha")
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(48), dp(24), dp(24))
            addView(row(icon("user"), user))
            addView(row(icon("lock"), password, eye))
            addView(row(save, TextView(this@MainActivity).apply {
                text = "Salvar minha senha"; setTextColor(ink); setPadding(dp(12), 0, 0, 0)
            }))
            addView(Button(this@MainActivity).apply {
                text = "Entrar"
                // The user name is trimmed and the password is not, so spaces around the name are
                // dropped and the password is sent as typed.
                setOnClickListener { enter(user.text.toString().trim(), password.text.toString(), save.isChecked) }
            })
        }
    }

    /**
     * Validation runs on the trimmed name, so a name of only spaces is refused. Preferences are
     * written before the post. When saving is off, "senha" is removed, so the next login screen
     * shows only the user name.
     */
    private fun enter(user: String, password: String, save: Boolean) {
        if (user.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Informe usuário e senha.", Toast.LENGTH_LONG).show()
            return
        }
        prefs.edit().putString("usuario", user).apply { if (save) putString("senha", password) else remove("senha") }.apply()
        // Both values are form-encoded as UTF-8, so a user "a b" is sent as "a+b". The body goes
        // out as a POST to AppServer.START.
        val form = "usuario=" + URLEncoder.encode(user, "UTF-8") + "&senha=" + URLEncoder.encode(password, "UTF-8")
        web.postUrl(AppServer.START, form.toByteArray())
        show(web)
    }

    /**
     * The page calls these methods on a WebView background thread. Each one hops to the UI thread
     * before it touches the camera, the location or any views. The csrf token comes from the page
     * and is passed on to the photo upload.
     */
    inner class Entregas {
        @JavascriptInterface
        fun tirarFoto(csrf: String) = runOnUiThread { camera.takePhoto { upload(it, csrf) } }

        @JavascriptInterface
        fun escolherFoto(csrf: String) = runOnUiThread { camera.choosePhoto { upload(it, csrf) } }

        @JavascriptInterface
        fun localizacao() = runOnUiThread { location.request { call("onLocalizacao", it?.latitude, it?.longitude) } }

        @JavascriptInterface
        fun assinatura() = runOnUiThread { sign() }
    }

    /** Calls a function of the page; strings are quoted as JavaScript literals. */
    private fun call(function: String, vararg args: Any?) {
        // Builds a call such as onLocalizacao(-23.55,-46.63). Strings are passed through
        // JSONObject.quote, and a null becomes the text null. Whatever the page returns is
        // ignored.
        web.evaluateJavascript(args.joinToString(",", "$function(", ")") { if (it is String) JSONObject.quote(it) else "$it" }, null)
    }

    /**
     * The cookie is read on the UI thread, the upload runs on a worker thread, and the result
     * comes back to the UI thread because call and Toast touch views. A missing cookie is sent as
     * empty. A failure shows its exception message, or the fallback text when the message is null.
     */
    private fun upload(file: File, csrf: String) {
        val cookie = CookieManager.getInstance().getCookie(AppServer.BASE) ?: ""
        thread {
            runCatching { Uploader.uploadPhoto(file, cookie, csrf) }.let { result ->
                runOnUiThread {
                    result.onSuccess { call("onFoto", it) }
                        .onFailure { Toast.makeText(this, it.message ?: "Falha ao enviar foto.", Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    /**
     * Overlays a panel at the bottom of screen, on top of the WebView. Sending passes
     * pad.encoded() to the page and removes only that panel. An empty pad sends an empty string,
     * as DeliveryHelpersTest shows.
     */
    private fun sign() {
        val pad = SignatureView(this)
        val panel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(230, 233, 240)) }
        val send = icon("check").apply {
            contentDescription = "Enviar assinatura"
            setOnClickListener { call("onAssinatura", pad.encoded()); screen.removeView(panel) }
        }
        panel.addView(pad, LinearLayout.LayoutParams(MATCH_PARENT, dp(220)))
        panel.addView(row(icon("trash").apply { contentDescription = "Limpar"; setOnClickListener { pad.clear() } }, send))
        screen.addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The camera owns the request codes for both taking and choosing a photo, so every result
        // is handed to it.
        camera.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Unsubscribing stops the updater from calling render on this destroyed activity.
        location.close()
        stopObserving?.invoke()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Before login the WebView is not attached, so back leaves the login screen as usual.
        // After login, back walks the page history first.
        if (web.isAttachedToWindow && web.canGoBack()) web.goBack() else super.onBackPressed()
    }
}
