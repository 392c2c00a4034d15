/*
 * Exposes a React Native module, "SgmpSecurity", with two JavaScript methods. One checks a
 * development authorization token against an expiry. The other runs device checks for emulator,
 * root, debugging and hooking. Both methods run on one single-thread executor, so the token fields
 * are touched only on that thread and calls are handled in arrival order.
 */
package br.com.velrotro.tim.sgmp

import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.gantix.JailMonkey.HookDetection.HookDetectionCheck
import com.gantix.JailMonkey.Rooted.RootedCheck
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import java.util.concurrent.Executors

class SgmpSecurityModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * Being the only thread that reads or writes the authorization fields below, this executor
     * keeps them consistent without locks.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var authorizationToken: String? = null
    private var authorizationDeadline = 0L
    /**
     * Once true, the current token stays restricted until a different token is passed.
     */
    private var authorizationExpired = false

    override fun getName(): String = "SgmpSecurity"

    @ReactMethod
    fun validateDevelopmentAuthorization(token: String?, promise: Promise) {
        executor.execute {
            var grant = DevelopmentAuthorization.verify(
                token,
                context.packageName,
                200002300L,
                "2.0.23",
                "release",
                System.currentTimeMillis() / 1000,
            )

            // A new token discards the previous token's deadline and expiry, so only repeated
            // calls with the same token share them.
            if (token != authorizationToken) {
                authorizationToken = token
                authorizationDeadline = 0L
                authorizationExpired = false
            }
            if (grant.developmentMode && grant.expiresAt != 0L) {
                // The deadline is kept on the monotonic clock, so later wall-clock changes do not move it
                val now = SystemClock.elapsedRealtime()
                // Set only on the first development grant for this token by adding the wall-clock
                // time left to the monotonic now. For example, expiresAt 60,000 ms ahead at
                // elapsedRealtime 1,000,000 gives a deadline of 1,060,000. An expiresAt already
                // passed yields now, which expires at once.
                if (authorizationDeadline == 0L) authorizationDeadline = now + (grant.expiresAt - System.currentTimeMillis()).coerceAtLeast(0)
                if (authorizationExpired || now >= authorizationDeadline) {
                    authorizationExpired = true
                    grant = DevelopmentAuthorization.Grant.restricted("expired")
                }
            } else if (!grant.developmentMode && authorizationDeadline != 0L) {
                // A non-development result after a deadline was set latches expiry, so a later
                // development grant for the same token is still refused.
                authorizationExpired = true
            }

            val result = Arguments.createMap().apply {
                putBoolean("developmentMode", grant.developmentMode)
                putBoolean("allowDisableSslPinning", grant.allowDisableSslPinning)
                putDouble("expiresAt", grant.expiresAt.toDouble())
                putDouble(
                    "remainingMs",
                    if (grant.developmentMode && grant.expiresAt != 0L) (authorizationDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0).toDouble() else 0.0,
                )
                putString("reason", grant.reason)
            }
            promise.resolve(result)
        }
    }

    @ReactMethod
    fun evaluate(promise: Promise) {
        executor.execute {
        val result = Arguments.createMap()
        val errors = Arguments.createArray()

        // If a probe throws, its flag is reported false and its name goes into errors, so the
        // caller can tell a failed probe from a negative result.
        fun check(name: String, block: () -> Boolean) {
            try {
                result.putBoolean(name, block())
            } catch (e: Exception) {
                result.putBoolean(name, false)
                errors.pushString(name)
            }
        }

        check("isEmulator") {
            val fingerprint = Build.FINGERPRINT.lowercase(Locale.ROOT)
            val hardware = Build.HARDWARE.lowercase(Locale.ROOT)
            val model = Build.MODEL.lowercase(Locale.ROOT)
            fingerprint.startsWith("generic") ||
                fingerprint.contains("emulator") ||
                listOf("goldfish", "ranchu", "vbox").any { hardware.contains(it) } ||
                model.contains("google_sdk") ||
                model.contains("emulator") ||
                Build.MANUFACTURER.equals("Genymotion", ignoreCase = true)
        }
        check("isRoot") { RootedCheck(context).isJailBroken }
        check("isDebug") {
            Debug.isDebuggerConnected() ||
                Debug.waitingForDebugger() ||
                context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0 ||
                File("/proc/self/status").useLines { lines ->
                    lines.any { it.startsWith("TracerPid:") && it.substringAfter(':').trim() != "0" }
                }
        }
        check("isHooked") {
            HookDetectionCheck.hookDetected(context) ||
                instrumentationLoaded() ||
                fridaPortOpen()
        }

        result.putArray("errors", errors)
        promise.resolve(result)
        }
    }

    private fun instrumentationLoaded(): Boolean {
        val suspects = listOf("frida", "gum-js-loop", "gmain", "libgadget", "xposed", "substrate")
        fun String.suspicious(): Boolean = suspects.any { lowercase(Locale.ROOT).contains(it) }
        // A memory-map line that names any listed library counts as injected.
        if (File("/proc/self/maps").useLines { lines -> lines.any { it.suspicious() } }) return true
        // Thread names of the process may reveal injected instrumentation threads
        return File("/proc/self/task").listFiles()?.any { task ->
            try {
                File(task, "comm").readText().suspicious()
            } catch (e: FileNotFoundException) {
                false
            }
        } ?: false
    }

    // Default frida-server ports on localhost
    private fun fridaPortOpen(): Boolean =
        listOf(27042, 27043).any { port ->
            try {
                // A connection accepted within 75 ms means something is listening; refusal or
                // timeout counts as closed.
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 75); true }
            } catch (e: IOException) { false }
        }

    override fun invalidate() {
        // Stops the worker and drops queued calls, so no checks run after teardown.
        executor.shutdownNow()
        super.invalidate()
    }
}
