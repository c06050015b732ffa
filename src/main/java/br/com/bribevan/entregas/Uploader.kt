package br.com.bribevan.entregas

import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

object Uploader {
    private val ENDPOINT = AppServer.BASE + "native.php?action=upload"

    fun uploadPhoto(file: File, cookie: String, csrf: String): String {
        val boundary = "${System.currentTimeMillis()}"
        val conn = URL(ENDPOINT).openConnection() as HttpURLConnection
        try {
            conn.apply {
                require(cookie.isNotBlank()) { "Entre novamente para enviar fotos." }
                instanceFollowRedirects = false
                setRequestProperty("Cookie", cookie)
                setRequestProperty("User-Agent", "EntregasApp/1.1")
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 30000
                readTimeout = 60000
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }

            val out = conn.outputStream.buffered()
            out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"csrf\"\r\n\r\n$csrf\r\n").toByteArray(Charsets.UTF_8))
            writeFilePart(out, boundary, file)
            out.write(("--$boundary--\r\n").toByteArray(Charsets.UTF_8))
            out.flush()
            out.close()

            val code = conn.responseCode
            if (code !in 200..299) throw IllegalStateException("Falha ao enviar foto (HTTP $code).")
            return conn.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } finally {
            conn.disconnect()
        }
    }

    private fun writeFilePart(out: OutputStream, boundary: String, file: File) {
        out.write(("--$boundary\r\n").toByteArray(Charsets.UTF_8))
        out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"foto.jpg\"\r\n").toByteArray(Charsets.UTF_8))
        out.write(("Content-Type: image/jpeg\r\n\r\n").toByteArray(Charsets.UTF_8))
        file.inputStream().use { it.copyTo(out) }
        out.write("\r\n".toByteArray(Charsets.UTF_8))
    }
}
