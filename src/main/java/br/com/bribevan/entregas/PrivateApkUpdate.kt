/*
 * Downloads the release APK described by a JSON offer, checks its size and SHA-256, then checks
 * the archive's package name, version code and signers against the installed app before opening
 * the system installer. A single shared instance holds the current State, and publish sets it and
 * calls every observer. Worker results go through post, which delivers them on the main thread
 * only if their run is still current. A generation counter gives each download run a token. cancel
 * or a new run bumps the counter, so posts and copy checks carrying an old token are dropped or
 * report cancellation. install needs a READY state whose file still exists.
 */
package br.com.bribevan.entregas

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import org.json.JSONObject

/** Process-wide private updater state that survives Activity teardown. */
class PrivateApkUpdate private constructor(
    context: Context,
    private val base: String,
    private val authority: String,
) {
    enum class Phase { IDLE, DOWNLOADING, VERIFYING, READY, ERROR }

    data class State(
        val phase: Phase = Phase.IDLE,
        val percent: Int = 0,
        val bytes: Long = 0L,
        val total: Long = 0L,
        val message: String = "",
        val version: Int = 0,
        val file: File? = null,
    ) {
        /**
         * download returns early while this is true, so a second call cannot start a parallel run.
         */
        val busy get() = phase == Phase.DOWNLOADING || phase == Phase.VERIFYING
    }

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs queued download bodies one after another, never two at once.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val listeners = CopyOnWriteArraySet<(State) -> Unit>()
    /**
     * Each download takes the incremented value as its token, and cancel increments it to make
     * that token stale.
     */
    @Volatile private var generation = 0
    /**
     * Kept so cancel, called from another thread, can disconnect a transfer that is blocked on a
     * read.
     */
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile var state: State = State(); private set

    companion object {
        private var instance: PrivateApkUpdate? = null

        /**
         * Only the first call constructs the instance. Later calls return it and ignore their base
         * and authority arguments.
         */
        @Synchronized
        fun get(context: Context, base: String, authority: String): PrivateApkUpdate {
            return instance ?: PrivateApkUpdate(context, base, authority).also { instance = it }
        }
    }

    private fun publish(value: State) {
        state = value
        listeners.forEach { it(value) }
    }

    private fun post(token: Int, value: State) {
        // The token is compared when the runnable runs, not when it is posted. For example, token
        // 3 is posted, cancel then sets generation to 4, and the queued update is discarded.
        main.post { if (token == generation) publish(value) }
    }

    /** Subscribes and immediately replays the current state. */
    fun observe(listener: (State) -> Unit): () -> Unit {
        listeners += listener
        listener(state)
        // The returned function removes this listener. Calling it again does nothing, because the
        // listener is already gone.
        return { listeners -= listener }
    }

    fun cancel() {
        // A running worker's isCancelled callback now returns true, and its pending posts no
        // longer match the generation.
        generation++
        connection?.disconnect()
        publish(State())
    }

    fun download(release: JSONObject) {
        if (state.busy) return
        val version = release.optInt("version_code")
        val current = state
        // Skips the work when the same version is already verified and its file is still on disk.
        if (current.phase == Phase.READY && current.version == version && current.file?.isFile == true) return
        val token = ++generation
        // A string round-trip copies the offer, so the worker reads a snapshot that later changes
        // to the caller's object cannot affect.
        val offer = JSONObject(release.toString())
        // Published synchronously, so busy is already true before the worker starts.
        publish(State(Phase.VERIFYING, message = "Preparando atualização…", version = version))
        worker.execute {
            var temporary: File? = null
            try {
                require(offer.optString("package") == app.packageName && version > 12) {
                    "Pacote ou versão incompatível."
                }
                val url = UpdateTransfer.validateUrl(base, offer.getString("url"), BuildConfig.DEBUG)
                val expected = offer.getLong("size")
                val sha = offer.getString("sha256").lowercase(Locale.ROOT)
                // The size must be 1 to MAX_BYTES (150 MiB). The hash must be exactly 64 lowercase
                // hex characters after lowercasing.
                require(expected in 1..UpdateTransfer.MAX_BYTES && sha.matches(Regex("[a-f0-9]{64}"))) {
                    "Dados da atualização incompletos."
                }
                val directory = File(app.cacheDir, "app_updates").apply {
                    require(isDirectory || mkdirs()) { "Não foi possível preparar o armazenamento." }
                }
                // The first 12 hash characters are part of the name. For version 15 with a hash
                // starting abcdef012345, the name is update-15-abcdef012345.apk, so a different
                // hash for the same version gets its own file.
                val target = File(directory, "update-$version-${sha.take(12)}.apk")
                // A cached file is reused only if it passes the same hash check and the APK checks
                // again.
                if (target.isFile) {
                    runCatching {
                        // Re-checks the cached file's size and hash without writing it anywhere.
                        target.inputStream().use {
                            UpdateTransfer.copy(it, object : OutputStream() {
                                override fun write(b: Int) {}
                            }, expected, sha) { token != generation }
                        }
                        verifyApk(target, version)
                    }.onSuccess {
                        post(token, State(Phase.READY, 100, expected, expected, "Download conferido. Toque em Instalar atualização.", version, target))
                        return@execute
                    }
                    // A cached file that fails either check is removed, and the run falls through
                    // to a fresh download.
                    target.delete()
                }
                if (token != generation) return@execute
                File(directory, "${target.name}.part").also { partial ->
                    temporary = partial
                    val conn = (url.openConnection() as HttpURLConnection).also { connection = it }
                    try {
                        conn.connectTimeout = 15_000
                        conn.readTimeout = 90_000
                        // With redirects off, any 3xx response fails the 200 check below.
                        conn.instanceFollowRedirects = false
                        // Identity encoding keeps the received bytes equal to the APK bytes that
                        // are counted against size and hash.
                        conn.setRequestProperty("Accept-Encoding", "identity")
                        require(conn.responseCode == 200) { "Falha no download (HTTP ${conn.responseCode}). Tente novamente." }
                        // The value is -1 when the header is absent, which is accepted. A present
                        // header must equal the offered size.
                        conn.getHeaderFieldLong("Content-Length", -1L).let {
                            require(it < 0 || it == expected) { "O tamanho informado pelo servidor não confere." }
                        }
                        post(token, State(Phase.DOWNLOADING, message = "Baixando atualização…", total = expected, version = version))
                        conn.inputStream.use { input ->
                            partial.outputStream().use { output ->
                                UpdateTransfer.copy(
                                    input, output, expected, sha,
                                    progress = { percent, bytes ->
                                        post(token, State(Phase.DOWNLOADING, percent, bytes, expected, "Baixando atualização…", version))
                                    },
                                    cancelled = { token != generation },
                                )
                            }
                        }
                    } finally {
                        // Runs even when the status or copy fails, so the shared connection field
                        // is cleared on every path.
                        conn.disconnect()
                        connection = null
                    }
                    // When the run was cancelled, nothing is verified or posted, and the part file
                    // is left for the finally block.
                    if (token == generation) {
                        post(token, State(Phase.VERIFYING, 100, expected, expected, "Conferindo o aplicativo e a assinatura…", version))
                        verifyApk(partial, version)
                        // Renaming only after verification means the target name holds only a
                        // verified file. After the rename the part file no longer exists, so the
                        // finally block has nothing to delete.
                        require(partial.renameTo(target)) { "Não foi possível finalizar o arquivo de atualização." }
                        post(token, State(Phase.READY, 100, expected, expected, "Download conferido. Toque em Instalar atualização.", version, target))
                    }
                }
            } catch (error: Exception) {
                // Any exception becomes ERROR. For a cancelled run this post is also dropped by
                // the token check.
                post(token, State(Phase.ERROR, message = error.message ?: "Não foi possível baixar a atualização. Tente novamente.", version = version))
            } finally {
                // Removes a leftover part file after failure or cancellation.
                temporary?.takeIf { it.isFile }?.delete()
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun verifyApk(file: File, version: Int) {
        // API 28 and later read signing certificates, while older levels use the deprecated
        // signatures field.
        val flags = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        val current = app.packageManager.getPackageInfo(app.packageName, flags)
        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: error("O arquivo recebido não é um APK válido.")
        val archiveCode = if (Build.VERSION.SDK_INT >= 28) archive.longVersionCode else archive.versionCode.toLong()
        val currentCode = if (Build.VERSION.SDK_INT >= 28) current.longVersionCode else current.versionCode.toLong()
        // The archive must carry exactly the offered version code and be strictly newer than the
        // installed build.
        require(archive.packageName == app.packageName && archiveCode == version.toLong() && archiveCode > currentCode) {
            "Pacote ou versão incompatível."
        }
        val installedSignatures = if (Build.VERSION.SDK_INT >= 28) current.signingInfo?.apkContentsSigners else current.signatures
        val archiveSignatures = if (Build.VERSION.SDK_INT >= 28) archive.signingInfo?.apkContentsSigners else archive.signatures
        // A null or empty signer array on either side fails. Otherwise the counts must match and
        // every installed signer must appear in the archive.
        val sameSignature = installedSignatures?.isNotEmpty() == true &&
            archiveSignatures?.isNotEmpty() == true &&
            installedSignatures.size == archiveSignatures.size &&
            installedSignatures.all { installed -> archiveSignatures.any { it == installed } }
        require(sameSignature) { "A assinatura difere do aplicativo instalado. Contate o suporte." }
    }

    fun install(activity: Activity) {
        // A vanished file sets ERROR and clears file, so the user must download again.
        val file = state.file?.takeIf { it.isFile } ?: run {
            publish(state.copy(phase = Phase.ERROR, message = "O arquivo não está mais disponível. Baixe novamente.", file = null))
            return
        }
        try {
            // On API 26 and later, without install permission, this opens the settings page for
            // this package and returns. The user must tap install again afterwards.
            if (Build.VERSION.SDK_INT >= 26 && !activity.packageManager.canRequestPackageInstalls()) {
                publish(state.copy(message = "Autorize este aplicativo a instalar atualizações. Depois volte e toque em Instalar atualização."))
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                )
                return
            }
            // The read-grant flag lets the installer open this content URI, which is also attached
            // as clip data.
            val uri = FileProvider.getUriForFile(activity, authority, file)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .apply { clipData = ClipData.newRawUri("Atualização", uri) }
            )
        } catch (e: Exception) {
            // Only the message changes. Phase and file stay as they were, so install can be
            // retried.
            publish(state.copy(message = "Não foi possível abrir o instalador. ${e.message ?: ""}"))
        }
    }
}
