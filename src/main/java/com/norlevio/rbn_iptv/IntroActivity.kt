/*
 * Plays a one-shot intro sound and runs several view animations (drifting particles, a pulsing
 * background glow, swinging light rays, blinking borders, and a fading, zooming logo and text).
 * After five seconds it stops the sound and opens either the dashboard or the activation screen.
 * The choice depends on the "is_logged_in" boolean in the "RBN_IPTV" preferences, which defaults
 * to false. The loops restart themselves from end actions or handler posts, so onDestroy has to
 * clear the handler and cancel animations to end them.
 */
package com.norlevio.rbn_iptv

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.random.Random

class IntroActivity : AppCompatActivity() {

    private lateinit var txtCompany: TextView
    private lateinit var txtTagline: TextView
    private lateinit var bgGlow: View
    private lateinit var imgLogo: ImageView

    /**
     * Nullable because MediaPlayer.create returns null when the resource cannot be prepared. Every
     * use therefore goes through safe calls, and the field is nulled after release so a later
     * release is skipped.
     */
    private var mediaPlayer: MediaPlayer? = null

    // Holds the navigation and the border pulse, so onDestroy can cancel both.
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        // 🔊 LOAD INTRO MUSIC
        mediaPlayer = MediaPlayer.create(this, R.raw.intro_rbn)
        mediaPlayer?.isLooping = false
        mediaPlayer?.setVolume(1.0f, 1.0f)
        mediaPlayer?.start()

        // Find views
        imgLogo = findViewById(R.id.imgLogo)
        txtCompany = findViewById(R.id.txtCompany)
        txtTagline = findViewById(R.id.txtTagline)
        bgGlow = findViewById(R.id.bgGlow)

        // ⭐ Create animated particles
        createParticles()

        // 🔥 Start all animations
        startIntroAnimation()

        // 🔹 AUTO SPLASH NAVIGATION
        handler.postDelayed({

            // Nulling the player here means onDestroy, which follows finish(), finds nothing left
            // to release.
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null

            val prefs = getSharedPreferences("RBN_IPTV", MODE_PRIVATE)
            val isLoggedIn = prefs.getBoolean("is_logged_in", false)

            if (isLoggedIn) {
                startActivity(Intent(this, DashboardActivity::class.java))
            } else {
                startActivity(Intent(this, ActivationActivity::class.java))
            }

            // Finishing removes the intro from the back stack, so Back on the next screen does not
            // return here.
            finish()

        }, 5000)
    }

    // ---------------- PARTICLE SYSTEM ----------------
    private fun createParticles() {

        val container = findViewById<FrameLayout>(R.id.particleContainer)
        // Each particle is a square of 3 to 9 px, because nextInt excludes the upper bound. It is
        // placed at a random margin within 0–1799 px horizontally and 0–899 px vertically,
        // whatever the screen size.
        val count = 81

        repeat(count) {

            val star = View(this)
            val size = Random.nextInt(3, 10)

            val params = FrameLayout.LayoutParams(size, size)
            params.leftMargin = Random.nextInt(0, 1800)
            params.topMargin = Random.nextInt(0, 900)
            star.layoutParams = params
            star.setBackgroundResource(R.drawable.particle_star)

            star.alpha = Random.nextFloat()
            container.addView(star)
            animateParticle(star)
        }
    }

    /**
     * The particle drifts down 150 px while fading to 0.15 over a random 2.5–7 s. It then snaps
     * back, takes a new random alpha, and calls itself again, so it loops until onDestroy cancels
     * it.
     */
    private fun animateParticle(star: View) {
        star.translationY = 0f
        star.animate()
            .translationYBy(150f)
            .alpha(0.15f)
            .setDuration(Random.nextLong(2500, 7000))
            .withEndAction {
                star.translationY = 0f
                star.alpha = Random.nextFloat()
                animateParticle(star)
            }.start()
    }

    // ---------------- INTRO ANIMATION ----------------
    private fun startIntroAnimation() {

        // Fade IN
        imgLogo.alpha = 0f
        imgLogo.animate().alpha(1f).setDuration(1200).start()

        // STRONG ZOOM + FADE IN
        imgLogo.scaleX = 0.2f
        // The logo grows from 0.2 to 2.1 scale, about a 10.5× enlargement, while fading in over
        // 2.6 s.
        imgLogo.scaleY = 0.2f
        imgLogo.alpha = 0f

        imgLogo.animate()
            .scaleX(2.1f)
            .scaleY(2.1f)
            .alpha(1f)
            .setDuration(2600)
            .start()

        // GLOW waving
        bgGlow.animate().alpha(1f).setDuration(1800).withEndAction {
            // Each step takes 1.8 s, so the first brighten-and-dim cycle lasts 3.6 s before
            // startGlowLoop takes over.
            bgGlow.animate().alpha(0.45f).setDuration(1800).withEndAction {
                startGlowLoop()
            }.start()
        }.start()

        // TOP & BOTTOM BORDER GLOW
        findViewById<View>(R.id.topBorder).animate().alpha(0.3f).setDuration(700)
            .withEndAction { findViewById<View>(R.id.topBorder).animate().alpha(1f).setDuration(700).start() }
            .start()

        findViewById<View>(R.id.bottomBorder).animate().alpha(0.3f).setDuration(700)
            .withEndAction { findViewById<View>(R.id.bottomBorder).animate().alpha(1f).setDuration(700).start() }
            .start()

        // LIGHT RAY animation
        startLightRayAnimation()

        // FADE IN TEXT
        txtCompany.alpha = 0f
        // The company name fades in from 0.6 s to 2.2 s after start. The tagline fades in from 1.0
        // s to 2.6 s.
        txtCompany.animate().alpha(1f).setDuration(1600).setStartDelay(600).start()

        txtTagline.alpha = 0f
        txtTagline.animate().alpha(1f).setDuration(1600).setStartDelay(1000).start()

        // Border pulse
        animateBorders()
    }

    /**
     * Repeats the glow cycle: up to full alpha, down to 0.45, then it calls itself again from the
     * last end action.
     */
    private fun startGlowLoop() {
        bgGlow.animate().alpha(1f).setDuration(1800).withEndAction {
            bgGlow.animate().alpha(0.45f).setDuration(1800).withEndAction {
                startGlowLoop()
            }.start()
        }.start()
    }

    /**
     * The rays swing from +6° to −6° over 5 s each, a 10 s cycle that re-enters this method until
     * cancelled.
     */
    private fun startLightRayAnimation() {

        val rays = findViewById<View>(R.id.lightRays)

        rays.animate()
            .rotation(6f)
            .alpha(0.25f)
            .scaleX(1.08f)
            .scaleY(1.08f)
            .setDuration(5000)
            .withEndAction {

                rays.animate()
                    .rotation(-6f)
                    .alpha(0.12f)
                    .scaleX(0.95f)
                    .scaleY(0.95f)
                    .setDuration(5000)
                    .withEndAction { startLightRayAnimation() }
                    .start()

            }.start()
    }

    /**
     * A pulse dims both borders to 0.2 for 0.9 s and restores them in 0.9 s. The 2.2 s repost
     * therefore leaves about 0.4 s at full alpha between pulses.
     */
    private fun animateBorders() {

        val top = findViewById<View>(R.id.topBorder)
        val bottom = findViewById<View>(R.id.bottomBorder)

        top.animate().alpha(0.2f).setDuration(900)
            .withEndAction { top.animate().alpha(1f).setDuration(900).start() }
            .start()

        bottom.animate().alpha(0.2f).setDuration(900)
            .withEndAction { bottom.animate().alpha(1f).setDuration(900).start() }
            .start()

        handler.postDelayed({
            animateBorders()
        }, 2200)
    }

    override fun onDestroy() {
        // This covers leaving before the 5 s delay fires: the next screen is not started, and the
        // looping animations stop (a cancelled animation skips its end action).
        handler.removeCallbacksAndMessages(null)
        // Each star's looping animation is cancelled one by one, since nothing else stops their
        // self-restarting end actions.
        val stars = findViewById<FrameLayout>(R.id.particleContainer)
        repeat(stars.childCount) { stars.getChildAt(it).animate().cancel() }
        bgGlow.animate().cancel()
        findViewById<View>(R.id.lightRays).animate().cancel()
        // This covers leaving before navigation has run. If navigation already released the
        // player, the field is null and this call does nothing.
        mediaPlayer?.release()
        mediaPlayer = null
        super.onDestroy()
    }
}
