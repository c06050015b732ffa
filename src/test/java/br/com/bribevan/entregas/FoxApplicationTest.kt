/*
 * Checks that calling the default uncaught-exception handler writes last_crash.log in filesDir,
 * starting with an app and Android header and followed by the stack trace from the throwing
 * thread.
 */
package br.com.bribevan.entregas

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FoxApplicationTest {
    @Test
    fun uncaughtExceptionWritesTheCrashLog() {
        val app = RuntimeEnvironment.getApplication() as FoxApplication
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("falhou"))
        val log = File(app.filesDir, "last_crash.log").readText()
        assertTrue(log.startsWith("Delivery App 2.1.7 / Android 35 / "))
        assertTrue(log.contains("java.lang.IllegalStateException: falhou\n\tat br.com.bribevan.entregas.FoxApplicationTest"))
    }
}
