/*
 * Starts a camera capture or an image pick in another activity and turns either result into a
 * local image file that is passed to a stored callback. takePhoto creates an empty temp file under
 * cacheDir/camera, shares it through a FileProvider URI and waits for request code 1001.
 * choosePhoto waits for 1002. The owning activity must forward its onActivityResult calls here.
 * The pending file and callback live in fields, so only one request is tracked at a time, and a
 * new call replaces the earlier callback.
 */
package br.com.bribevan.entregas

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

class CameraHandler(private val activity: Activity) {
    private var file: File? = null
    private var callback: ((File) -> Unit)? = null

    fun takePhoto(done: (File) -> Unit) {
        val folder = File(activity.cacheDir, "camera").apply { mkdirs() }
        val output = File.createTempFile("entrega_", ".jpg", folder)
        // getUriForFile throws unless a FileProvider with this authority covers the camera folder.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", output)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Stored only after the URI is built, so a throw above leaves the previous request's state
        // untouched.
        file = output
        callback = done
        activity.startActivityForResult(intent, 1001)
    }

    fun choosePhoto(done: (File) -> Unit) {
        callback = done
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        activity.startActivityForResult(intent, 1002)
    }

    fun onActivityResult(code: Int, result: Int, data: Intent?) {
        if (code == 1002) {
            val done = callback
            // Cleared before any outcome, so a cancelled or failed pick drops the callback and it
            // can never fire twice.
            callback = null
            val uri = if (result == Activity.RESULT_OK) data?.data else null
            if (uri != null) {
                // Copy the picked image into the cache so callers always get a real file
                val output = File.createTempFile("galeria_", ".jpg", activity.cacheDir)
                try {
                    activity.contentResolver.openInputStream(uri)?.use { input ->
                        output.outputStream().use { input.copyTo(it) }
                    }
                    // A zero-byte copy, which is what results when openInputStream returns null,
                    // is deleted and the callback is skipped.
                    if (output.length() > 0) done?.invoke(output) else output.delete()
                } catch (_: Exception) {
                    output.delete()
                    Toast.makeText(activity, "Não foi possível ler a imagem selecionada.", Toast.LENGTH_LONG).show()
                }
            }
            return
        }
        if (code != 1001) return
        val output = file
        file = null
        // A cancelled capture, or one that left the file empty, deletes the temp file without
        // calling back.
        if (result == Activity.RESULT_OK && output != null && output.length() > 0) callback?.invoke(output) else output?.delete()
        callback = null
    }
}
