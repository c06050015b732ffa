/*
 * Plain unit tests for UpdateTransfer, without Android. validateUrl resolves an address against
 * the store base and refuses other hosts, other ports, user info, paths outside the base, and http
 * unless it is allowed. copy streams the bytes while checking the declared size and SHA-256,
 * reports progress, and stops when the cancel check returns true. Each refusal is matched by its
 * exact message.
 */
package br.com.bribevan.entregas

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class UpdateTransferTest {
    private val base = "https://updates.example/public/"

    /**
     * Uses the https base with http disallowed unless a test overrides them.
     */
    private fun refused(address: String, allowHttp: Boolean = false, origin: String = base) =
        assertThrows(IllegalArgumentException::class.java) { UpdateTransfer.validateUrl(origin, address, allowHttp) }.message

    @Test
    fun validateUrlKeepsAddressesUnderTheStore() {
        assertEquals("https://updates.example/public/entregas.apk", UpdateTransfer.validateUrl(base, "entregas.apk", false).toString())
        assertEquals("http://127.0.0.1:8080/public/a.apk", UpdateTransfer.validateUrl("http://127.0.0.1:8080/public/", "a.apk", true).toString())
        // An http origin without allowHttp is refused as a bad connection before the address is
        // looked at.
        assertEquals("Conexão de atualização inválida.", refused("a.apk", origin = "http://127.0.0.1:8080/public/"))
        assertEquals("Endereço de atualização inválido.", refused("https://outro.example/public/a.apk"))
        assertEquals("Endereço de atualização inválido.", refused("https://updates.example:8443/public/a.apk"))
        assertEquals("Endereço de atualização inválido.", refused("https://eu@updates.example/public/a.apk"))
        // "../" resolves out of /public/, and /publico/ shares the text prefix without being
        // inside the folder.
        assertEquals("Endereço fora da central de atualizações.", refused("https://updates.example/public/../a.apk"))
        assertEquals("Endereço fora da central de atualizações.", refused("https://updates.example/publico/a.apk"))
    }

    @Test
    fun copyChecksSizeAndHashAndStopsWhenCancelled() {
        // Two hundred thousand bytes whose hash is in lowercase hex. Passing it in uppercase shows
        // that the comparison ignores case.
        val data = ByteArray(200_000) { (it % 251).toByte() }
        val hash = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        val out = ByteArrayOutputStream()
        val percents = mutableListOf<Int>()
        UpdateTransfer.copy(ByteArrayInputStream(data), out, data.size.toLong(), hash.uppercase(), progress = { p, _ -> percents += p })
        assertEquals(data.toList(), out.toByteArray().toList())
        assertEquals(100, percents.last())

        fun refused(size: Long, sha: String) = assertThrows(IllegalArgumentException::class.java) {
            UpdateTransfer.copy(ByteArrayInputStream(data), ByteArrayOutputStream(), size, sha)
        }.message
        // A hash that is not a full hex digest is refused before any size or content check.
        assertEquals("Dados da atualização incompletos.", refused(data.size.toLong(), "abc"))
        // A declared size one byte short fails with one message, and one byte long fails with
        // another.
        assertEquals("O tamanho recebido difere da atualização publicada.", refused(data.size - 1L, hash))
        assertEquals("Download incompleto. Tente novamente.", refused(data.size + 1L, hash))
        assertEquals("O arquivo baixado não passou na conferência. Tente novamente.", refused(data.size.toLong(), "0".repeat(64)))
        // The cancel check answers true from the start, so the copy stops with
        // InterruptedIOException.
        assertThrows(InterruptedIOException::class.java) {
            UpdateTransfer.copy(ByteArrayInputStream(data), ByteArrayOutputStream(), data.size.toLong(), hash) { true }
        }
    }
}
