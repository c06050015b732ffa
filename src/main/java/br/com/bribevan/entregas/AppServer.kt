/*
 * Holds the web app's base and start addresses and decides which URIs belong to that server.
 */
package br.com.bribevan.entregas

import android.net.Uri

object AppServer {
    // The system property entregas.app.base points the app at another server (one on this machine).
    val BASE = System.getProperty("entregas.app.base") ?: "https://delivery-app.example/"
    val START = BASE + "index.php"

    // A URI is trusted only if it shares scheme, host and port with BASE and lies under its path.
    fun trusted(uri: Uri): Boolean {
        val base = Uri.parse(BASE)
        // Ports are compared as parsed, so a URI with an explicit port differs from a BASE that
        // names none.
        return uri.scheme == base.scheme &&
            uri.host == base.host &&
            uri.port == base.port &&
            (uri.path ?: "").startsWith(base.path ?: "")
    }
}
