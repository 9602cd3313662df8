/*
 * Each round advances the main looper by 100 ms of virtual time and then sleeps 20 ms of real
 * time. If the current activity started another, that one is built from the started intent and
 * reported. A report walks the visible view tree and prints every non-blank text, followed by the
 * texts of a dialog that is showing.
 */
package com.norlevio.rbn_iptv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * The start: `mvn test -Dtest=LaunchApp [-Dtv=true] [-Dregister=demo] [-Dseconds=30]`. Starts the stub servers and the
 * manifest's launcher activity, runs the looper and clock, prints each screen reached with its texts, and writes
 * target/launch.png. -Dregister=ACCOUNT registers the code on the activation screen to that panel account, as the
 * operator would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test fun launch() {
        val tv = System.getProperty("tv") == "true"
        TestHost.start(tv = tv)
        if (tv) RuntimeEnvironment.setQualifiers("w1280dp-h720dp-land-television")
        TestHost.pauseFrames(true)
        val register = System.getProperty("register")
        // The default of 30 seconds gives 300 rounds of 100 ms.
        val seconds = System.getProperty("seconds")?.toLong() ?: 30
        var activity: Activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        report(activity)
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Real time for the stub servers' replies, which the virtual clock does not advance.
            Thread.sleep(20)
            // Rounds 10, 60, 110 and so on: first after one virtual second, then every five
            // seconds, for as long as the activation screen is current.
            if (register != null && activity is ActivationActivity && it % 50 == 10) {
                val code = (activity as ActivationActivity).findViewById<TextView>(R.id.txtCode).text
                URL("http://iptv-server.example:8880/activation/register.php?code=$code&username=$register").readText()
            }
            val next = shadowOf(activity).nextStartedActivity ?: return@repeat
            // The class named in the intent is loaded and built with that intent, so its extras
            // reach the new screen.
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
            report(activity)
        }
        report(activity)
        val root = activity.window.decorView
        // Floored at 1 because a bitmap cannot have a zero side, which a window that was never
        // laid out would give.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/launch.png")
    }

    private fun report(activity: Activity) {
        report(activity.javaClass.simpleName, activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { report("  dialog", it.window!!.decorView) }
    }

    private fun report(name: String, root: View) {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            // Hidden views, and everything under them, are skipped.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        println("== $name: ${texts.joinToString(" | ")}")
    }
}
