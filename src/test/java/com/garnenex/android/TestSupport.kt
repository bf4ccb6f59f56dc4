package com.garnenex.android

import android.os.Looper
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.utils.Constants
import org.greenrobot.eventbus.EventBus
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.Socket

/**
 * What the tests share: the stand-in server of stubs/server, a clean slate of the app's static
 * state before each test, and waiting on the main looper for work that other threads post to it.
 */
object TestSupport {
    /** Where the stand-in keeps its certificate, truststore and what it received (pom: argLine). */
    val stateDir = File(System.getProperty("java.io.tmpdir"), "garnenex-stub-server")

    /** Starts the stand-in server once for the whole run (ports 80 and 443 on this machine). */
    @Synchronized
    fun startServer() {
        if (listening()) return
        val builder = ProcessBuilder("node", "stubs/server/server.js")
        builder.environment()["STUB_STATE_DIR"] = stateDir.path
        val process = builder
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val line = process.inputStream.bufferedReader().readLine()
        check(line == "stub-server ready") { "stub server did not start: $line" }
    }

    private fun listening() = try {
        Socket("127.0.0.1", 80).close(); true
    } catch (e: Exception) {
        false
    }

    /** The bodies the stand-in received, one JSON line each. */
    fun received(): List<String> = File(stateDir, "received.jsonl").let { if (it.exists()) it.readLines() else emptyList() }

    /** Statics outlive a test inside Robolectric's sandbox, so each test starts from none. */
    fun reset() {
        DatabaseAccess::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        Constants.CURRENT_HIGHLIGHT = null
        asOnDevice()
    }

    /**
     * Retrofit hands its callbacks to the main thread only where it finds Android's VM by name,
     * which Robolectric's JVM is not: it is told so while it looks, as the device would tell it.
     */
    private fun asOnDevice() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try {
            Class.forName("retrofit2.Platform")
        } finally {
            System.setProperty("java.vm.name", vm)
        }
    }

    /** Runs the main looper until [done] holds, failing after [millis]. */
    fun idleUntil(millis: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}
