package com.brirozo.fast

import android.os.Looper
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Shadows.shadowOf
import stub.backend.StubBackend
import java.time.Duration

/**
 * The host's part for the app's Robolectric tests: the stub backend on loopback, with the app's
 * endpoints pointed at it before SparkApplication.onCreate, and WorkManager reset after each test.
 */
abstract class HostTest {

    companion object {
        val backend: StubBackend by lazy {
            StubBackend.start(0).also { System.setProperty("fast.api.base", it.baseUrl()) }
        }

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend
        }
    }

    @After
    fun resetWorkManager() {
        WorkManagerImpl.setDelegate(null)
    }

    /** Runs the main looper (and its clock) until [done] holds; network answers come from threads. */
    fun waitFor(what: String, timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) step()
        assertTrue("timed out waiting for $what", done())
    }

    /** Runs the main looper for about [ms] of real time, its clock moving with it. */
    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
