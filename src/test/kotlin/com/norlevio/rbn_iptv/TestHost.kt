package com.norlevio.rbn_iptv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.StubServers
import java.time.Duration

/** Test host plumbing: the stub servers, Retrofit's Android main-thread callbacks, login and waiting. */
object TestHost {
    val context: Context get() = RuntimeEnvironment.getApplication()

    fun start(tv: Boolean = false) {
        StubServers.start()
        // Retrofit picks its Android platform (callbacks on the main looper) from java.vm.name, as on a device;
        // OkHttp is set up first so that it keeps its JVM sockets.
        okhttp3.internal.platform.Platform.get()
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
    }

    fun logIn(user: String = "demo", pass: String = "demo123") {
        context.getSharedPreferences("RBN_IPTV", Context.MODE_PRIVATE).edit()
            .putBoolean("is_logged_in", true).putString("user", user).putString("pass", pass)
            .putString("activation_code", "TESTCODE").commit()
    }

    /** Runs the main looper (and its clock, in steps) until [done] holds or [seconds] of real time pass. */
    fun waitFor(seconds: Long = 10, step: Duration = Duration.ofMillis(100), done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(context, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The activity the given one started last, created and resumed. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val started = shadowOf(from).nextStartedActivity
        check(started.component?.className == cls.name) { "started ${started.component?.className}, not ${cls.name}" }
        return launch(cls, started)
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** The intro's particles restart their animations forever: while it shows, frames run only as the clock moves. */
    fun pauseFrames(paused: Boolean) = org.robolectric.shadows.ShadowChoreographer.setPaused(paused)
}
