package br.com.bribevan.entregas

import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.URL
import java.security.MessageDigest

object UpdateTransfer {
    const val MAX_BYTES = 150L * 1024 * 1024

    fun validateUrl(base: String, address: String, allowHttp: Boolean): URL {
        val origin = URL(base)
        val target = URL(origin, address)
        require(origin.protocol == "https" || (allowHttp && origin.protocol == "http")) {
            "Conex\u00e3o de atualiza\u00e7\u00e3o inv\u00e1lida."
        }
        require(target.protocol == origin.protocol && target.host.equals(origin.host, true) &&
            target.port == origin.port && target.userInfo == null && target.ref == null) {
            "Endere\u00e7o de atualiza\u00e7\u00e3o inv\u00e1lido."
        }
        val path = target.toURI().normalize().path
        val root = origin.toURI().normalize().path.trimEnd('/')
        require(path.startsWith("$root/") && path.split('/').none { it == ".." || it == "." }) {
            "Endere\u00e7o fora da central de atualiza\u00e7\u00f5es."
        }
        return target
    }

    fun copy(
        input: InputStream,
        output: OutputStream,
        size: Long,
        hash: String,
        progress: (Int, Long) -> Unit = { _, _ -> },
        cancelled: () -> Boolean = { false },
    ) {
        require(size in 1..MAX_BYTES && hash.matches(Regex("[a-fA-F0-9]{64}"))) { "Dados da atualiza\u00e7\u00e3o incompletos." }
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        var lastPercent = -1
        while (true) {
            if (cancelled()) throw InterruptedIOException("Download cancelado.")
            val read = input.read(buffer)
            if (read < 0) break
            total += read
            require(total <= size) { "O tamanho recebido difere da atualiza\u00e7\u00e3o publicada." }
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            val percent = (total * 100 / size).toInt()
            if (percent != lastPercent) {
                lastPercent = percent
                progress(percent, total)
            }
        }
        require(total == size) { "Download incompleto. Tente novamente." }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual.equals(hash, true)) {
            "O arquivo baixado n\u00e3o passou na confer\u00eancia. Tente novamente."
        }
    }
}
