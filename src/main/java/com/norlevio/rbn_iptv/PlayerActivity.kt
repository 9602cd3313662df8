/*
 * Plays live channels and on-demand videos full screen on leanback TV devices with ExoPlayer, and
 * hands the URL to VLC on other devices. onCreate reads the intent extras, binds the views and
 * calls setupPlayer, whose listeners collect track lists, retry failed streams, resume saved
 * positions and attach audio effects. Remote keys pass through dispatchKeyEvent for zapping and
 * the channel drawer, then reach onKeyDown, which maps the D-pad to seeking and settings for VOD
 * and to channel and audio-mode changes for live TV. Every timed task runs on one main-thread
 * handler, which onDestroy clears before releasing the effects and the player.
 */
package com.norlevio.rbn_iptv

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.bumptech.glide.Glide

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File

/**
 * Opts into media3 APIs marked unstable, such as the cache, data source and track selector classes
 * used below.
 */
@OptIn(UnstableApi::class)
class PlayerActivity : AppCompatActivity() {

    private lateinit var imgZapLogo: ImageView
    /**
     * Wall-clock time of the last D-pad seek; together with seekStepCount it lets seekForward and
     * seekBackward grow the jump on quick repeated presses and start over after 1.5 s without a
     * press.
     */
    private var lastSeekTime = 0L
    private var seekStepCount = 0

    private lateinit var playerView: PlayerView
    private lateinit var player: ExoPlayer
    /**
     * Playback speed last applied; the progress updater divides remaining time by it and polls
     * faster above 1x, so it must change together with the player's PlaybackParameters.
     */
    private var selectedSpeed = 1f
    /**
     * Created in setupPlayer before the player; settings results rebuild its parameters for
     * subtitles, audio language and video quality.
     */
    private lateinit var trackSelector: DefaultTrackSelector
    /**
     * Video track groups from the latest onTracksChanged, cleared and refilled each time; a
     * quality choice is ignored while this is empty.
     */
    private val videoGroups = mutableListOf<Tracks.Group>()
    /**
     * Distinct, non-empty audio language codes from the current tracks, in the order they appear;
     * openSettings hands a copy to SettingsActivity.
     */
    private val audioLanguages = mutableListOf<String>()

    /**
     * Stream now playing; reconnectStream reloads it, savePlaybackPosition stores it and
     * restorePlaybackPosition only resumes when the saved URL equals it.
     */
    private var url: String = ""
    /**
     * Channel played before the current one, set by playChannel only when the channel actually
     * changes.
     */
    private var lastChannel: Channel? = null

    private lateinit var progressBar: OttSeekBar
    /**
     * Checked by the auto-hide runnable in resetHideTimer; while true, the controls stay on screen
     * when the timer fires.
     */
    private var isUserInteracting = false
    /**
     * Text put back into txtProgram whenever playback reaches STATE_READY, replacing the buffering
     * and loading messages.
     */
    private var defaultProgramText: String = "Now Playing"

    private lateinit var bottomOverlay: View
    /**
     * Retries since the last STATE_READY; reconnectStream gives up at maxReconnectAttempts and a
     * ready state resets it to 0.
     */
    private var reconnectAttempts = 0
    private val maxReconnectAttempts = 5
    /**
     * True from scheduling a retry until it runs, so further errors in that 1.2 s window do not
     * stack extra retries or use up attempts.
     */
    private var isReconnectRunning = false
    private lateinit var txtCurrentTime: TextView
    private lateinit var txtTotalTime: TextView

    private lateinit var controlBar: View
    private var interactionRunnable: Runnable? = null
    /**
     * Main-thread handler for the delayed tasks here: progress polling, overlay fades, auto-hide,
     * zap timeout, audio label and effect setup.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Sets the progress poll rate, blocks the drawer shortcut in dispatchKeyEvent while true and
     * decides whether a click reopens VOD controls.
     */
    private var controlsVisible = true
    private lateinit var txtChannelName: TextView
    private lateinit var txtProgram: TextView
    private lateinit var txtChannelNumber: TextView
    private lateinit var topBar: View
    private var imgChannelLogo: ImageView? = null
    private lateinit var zapOverlay: LinearLayout
    private lateinit var txtZapChannel: TextView
    private lateinit var txtZapProgram: TextView
    /**
     * Position in channelList of the playing channel; channel numbers on screen are this plus 101.
     */
    private var currentChannelIndex = 0
    /**
     * Channel highlighted in the zap preview, kept apart from currentChannelIndex until the choice
     * is confirmed.
     */
    private var zapIndex = 0
    /**
     * True while the zap preview is open; Enter then plays zapIndex and Back closes it.
     */
    private var zapMode = false
    private var zapRunnable: Runnable? = null
    /**
     * Copy of ChannelRepository.channels taken in onCreate; indexes used by zapping, the drawer
     * and recents all refer to this list.
     */
    private var channelList = ArrayList<Channel>()
    /**
     * Index into resizeModes; applyScreenMode names it Fit, Stretch, Zoom or Wide.
     */
    private var resizeModeIndex = 0
    private lateinit var channelDrawer: LinearLayout
    private lateinit var listDrawerChannels: ListView
    /**
     * True while the side channel drawer is open; dispatchKeyEvent then routes D-pad keys to the
     * drawer.
     */
    private var drawerVisible = false
    private lateinit var txtOverlay: TextView
    /**
     * Most recent first, unique by URL and capped at 15 entries by addRecentChannel; held in
     * memory for this activity only.
     */
    private val recentChannels = mutableListOf<Channel>()

    /**
     * Lazy because an activity cannot read SharedPreferences during construction, before its
     * context is attached; holds the last URL, position and speed.
     */
    private val resumePrefs by lazy {
        getSharedPreferences("resume_data", MODE_PRIVATE)
    }
    private var overlayRunnable: Runnable? = null
    private var lastPlayPauseTime = 0L
    private var hideRunnable: Runnable? = null
    private lateinit var txtAudioMode: TextView
    private var audioHideRunnable: Runnable? = null
    /**
     * Index into audioModes for the left-key cycle; starts at Normal, so the first press moves to
     * Bass Boost.
     */
    private var currentAudioMode = 0
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    /**
     * Makes restorePlaybackPosition act at most once per loaded stream, since STATE_READY fires
     * again after each rebuffer or seek; playChannel clears it.
     */
    private var playbackRestored = false
    /**
     * Set once both effects exist, so the delayed setup after each ready state does not build them
     * again.
     */
    private var audioEffectsInitialized = false


    /**
     * Order sets the cycle of nextAudioMode; the names must match the when branches there and in
     * the settings result handler.
     */
    private val audioModes = listOf(
        "Normal",
        "Bass Boost",
        "Movie Mode",
        "Voice Clear",
        "Treble Boost",
        "Power Sound"
    )

    /**
     * One cache shared by every instance of this activity in the process; SimpleCache locks its
     * folder, so a second instance on the same folder would fail.
     */
    companion object {
        private var simpleCache: SimpleCache? = null
    }

    // Aspect Modes

    private val resizeModes = listOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,
        AspectRatioFrameLayout.RESIZE_MODE_FILL,
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
    )

    // Settings Launcher

    private val settingsLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->

            if (result.resultCode == RESULT_OK) {

                // Speed
                val speed =
                    result.data?.getFloatExtra(
                        "speed",
                        selectedSpeed
                    ) ?: selectedSpeed

                // Falls back to the current speed when the extra or the result intent is missing,
                // so such a result re-applies the same speed; a returned 1.5 makes the overlay
                // read Speed 1.5x.
                selectedSpeed = speed

                player.setPlaybackParameters(
                    PlaybackParameters(speed)
                )

                showOverlay("Speed ${speed}x")

                // Subtitle

                result.data
                    ?.getStringExtra("subtitle")
                    ?.let { subtitle ->

                        trackSelector.setParameters(
                            trackSelector.buildUponParameters()

                                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)

                                .apply {

                                    // "off" disables the text tracks. Any other value is taken
                                    // as a language code and re-enables it. This builder also
                                    // clears video overrides, so a quality override set earlier is
                                    // dropped unless the same result carries a "quality" extra,
                                    // which runs below and sets one again.
                                    when (subtitle) {

                                        "off" -> {
                                            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                                        }

                                        else -> {
                                            setPreferredTextLanguage(subtitle)
                                            setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                                        }
                                    }
                                }
                                .build()
                        )
                        showOverlay("Subtitle Changed")
                    }

                // Audio

                result.data
                    ?.getStringExtra("language")
                    ?.let { lang ->

                        trackSelector.setParameters(
                            trackSelector.buildUponParameters()
                                .setPreferredAudioLanguage(lang)
                                .build()
                        )

                        // Sets a preference only: the track selector picks a track in that
                        // language when one exists and keeps its usual choice otherwise.
                        showOverlay("Audio Language Changed")
                    }

                // Quality

                result.data
                    ?.getStringExtra("quality")
                    ?.let { quality ->

                        if (videoGroups.isNotEmpty()) {

                            // One builder collects the whole quality change and is applied once
                            // below, even when no track matched.
                            val parameters =
                                trackSelector.buildUponParameters()

                            // Auto drops any fixed video track so adaptive selection takes over
                            // again.
                            when (quality) {

                                "Auto" -> {

                                    parameters.clearOverridesOfType(
                                        C.TRACK_TYPE_VIDEO
                                    )
                                }

                                else -> {

                                    // Labelled so a match can leave both loops at once: the first
                                    // matching track, in group then track order, wins.
                                    groups@ for (group in videoGroups) {

                                        for (i in 0 until group.length) {

                                            val format =
                                                group.getTrackFormat(i)

                                            // Matches by height only: 1080 or 2160 both count as
                                            // 1080p, 720 counts as 720p, 540 matches nothing; an
                                            // unknown label matches nothing and leaves the
                                            // parameters as they were.
                                            val matched =
                                                when (quality) {

                                                    "1080p Full HD" ->
                                                        format.height >= 1000

                                                    "720p HD" ->
                                                        format.height in 700..799

                                                    "480p SD" ->
                                                        format.height in 400..499

                                                    else -> false
                                                }

                                            if (matched) {

                                                // Pins this single track within its group, replacing
                                                // any earlier video override.
                                                val override =
                                                    TrackSelectionOverride(
                                                        group.mediaTrackGroup,
                                                        listOf(i)
                                                    )

                                                parameters.setOverrideForType(
                                                    override
                                                )

                                                break@groups
                                            }
                                        }
                                    }
                                }
                            }

                            trackSelector.setParameters(
                                parameters.build()
                            )

                            // Shown whenever video groups exist, whether or not a track matched.
                            showOverlay("Quality: $quality")
                        }
                    }

                result.data
                    ?.getStringExtra("audio_mode")
                    ?.let { mode ->

                        try {

                            // Both effects are switched on first; when effects were never created,
                            // these calls and all below are skipped by the null checks, yet the
                            // overlay still reports the mode.
                            equalizer?.enabled = true
                            bassBoost?.enabled = true

                            // RESET EQ

                            equalizer?.let { eq ->

                                for (i in 0 until eq.numberOfBands) {

                                    // Every band is flattened and bass reset before a mode is
                                    // applied, so modes never stack; levels are millibels clamped
                                    // by safeBandLevel.
                                    eq.setBandLevel(
                                        i.toShort(),
                                        safeBandLevel(0)
                                    )
                                }
                            }

                            // RESET BASS

                            bassBoost?.setStrength(0)

                            // APPLY MODE

                            when (mode) {

                                "Bass Boost" -> {

                                    // 1000 is the top of the BassBoost strength range of 0 to
                                    // 1000.
                                    bassBoost?.setStrength(1000)

                                    equalizer?.let { eq ->

                                        if (eq.numberOfBands > 0)
                                            // Band 0 is the lowest-frequency band; the count
                                            // guards skip bands a device equalizer does not have.
                                            eq.setBandLevel(
                                                0,
                                                safeBandLevel(1200)
                                            )

                                        if (eq.numberOfBands > 1)
                                            eq.setBandLevel(
                                                1,
                                                safeBandLevel(1000)
                                            )
                                    }
                                }

                                "Treble Boost" -> {

                                    equalizer?.let { eq ->

                                        val last =
                                            (eq.numberOfBands - 1).toShort()

                                        // Raises only the highest band, asking for 15 dB clamped
                                        // to the device range.
                                        eq.setBandLevel(
                                            last,
                                            safeBandLevel(1500)
                                        )
                                    }
                                }

                                "Voice Clear" -> {

                                    equalizer?.let { eq ->

                                        if (eq.numberOfBands > 2)
                                            // Voice Clear lifts bands 2 and 3 by 12 and 10 dB.
                                            eq.setBandLevel(
                                                2,
                                                safeBandLevel(1200)
                                            )

                                        if (eq.numberOfBands > 3)
                                            eq.setBandLevel(
                                                3,
                                                safeBandLevel(1000)
                                            )
                                    }
                                }

                                "Movie Mode" -> {

                                    equalizer?.let { eq ->

                                        if (eq.numberOfBands > 0)
                                            // Movie Mode lifts the low end: 8, 6 and 3 dB on bands
                                            // 0 to 2.
                                            eq.setBandLevel(
                                                0,
                                                safeBandLevel(800)
                                            )

                                        if (eq.numberOfBands > 1)
                                            eq.setBandLevel(
                                                1,
                                                safeBandLevel(600)
                                            )

                                        if (eq.numberOfBands > 2)
                                            eq.setBandLevel(
                                                2,
                                                safeBandLevel(300)
                                            )
                                    }
                                }

                                "Power Sound" -> {

                                    bassBoost?.setStrength(1000)

                                    equalizer?.let { eq ->

                                        for (i in 0 until eq.numberOfBands) {

                                            // Power Sound combines full bass boost with 9 dB on
                                            // every band.
                                            eq.setBandLevel(
                                                i.toShort(),
                                                safeBandLevel(900)
                                            )
                                        }
                                    }
                                }

                                "Normal" -> {
                                    // EQ + BASS already reset
                                }
                            }

                            showOverlay(
                                "Audio Mode: $mode"
                            )

                        } catch (e: Exception) {

                            // A failure leaves the bands as far as they got and reports it as a
                            // toast; playback itself is not touched.
                            e.printStackTrace()

                            showPlayerToast(
                                "Audio Mode Failed"
                            )
                        }
                    }
            }
        }
    /**
     * Stops early without a URL after the watch report; on a leanback device builds the player UI,
     * elsewhere passes the stream to VLC.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        url = intent.getStringExtra("url") ?: ""

        channelList = ArrayList(ChannelRepository.channels)

        val channelName = intent.getStringExtra("name") ?: "Live TV"
        // Reported before the URL is checked, so even a start without a stream sends the channel
        // name.
        updateWatching(channelName)

        // Finds the playing channel by URL; a URL not in the list gives -1, which becomes 0, so
        // zapping then starts from the first channel.
        currentChannelIndex =
            channelList.indexOfFirst {
                it.url == url
            }.coerceAtLeast(0)

        if (url.isEmpty()) {
            showPlayerToast("Invalid Stream")
            finish()
            return
        }

        // Leanback devices get the built-in player; all others leave through openInVLC without a
        // layout.
        if (isTV()) {

            setContentView(R.layout.activity_player)

            progressBar = findViewById(R.id.ottSeekBar)
            // The seek bar reports a fraction from 0 to 1: on a one-hour stream, 0.25 seeks to
            // 900000 ms and shows 15:00. Streams with no known duration ignore it.
            progressBar.setOnSeekChanged { progress ->
                if (::player.isInitialized) {
                    val duration = player.duration
                    if (duration > 0 && duration != C.TIME_UNSET) {
                        val newPos = (duration * progress).toLong()
                        player.seekTo(newPos)
                        showOverlay(formatTime(newPos))
                    }
                }
            }

            window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )

            playerView = findViewById(R.id.playerView)

            txtOverlay = findViewById(R.id.txtOverlay)
            txtAudioMode =
                findViewById(R.id.txtAudioMode)
            controlBar = findViewById(R.id.controlBar)
            txtCurrentTime =
                findViewById(R.id.txtCurrentTime)

            txtTotalTime =
                findViewById(R.id.txtTotalTime)
            txtChannelName = findViewById(R.id.txtChannelName)
            txtProgram = findViewById(R.id.txtProgram)

            txtChannelNumber =
                findViewById(R.id.txtChannelNumber)

            txtChannelName.text = channelName
            txtProgram.text = defaultProgramText
            topBar = findViewById(R.id.topBar)
            bottomOverlay =
                findViewById(R.id.bottomOverlay)

            imgChannelLogo =
                findViewById(R.id.imgChannelLogo)

            zapOverlay =
                findViewById(R.id.zapOverlay)

            txtZapChannel =
                findViewById(R.id.txtZapChannel)

            txtZapProgram =
                findViewById(R.id.txtZapProgram)

            imgZapLogo =
                findViewById(R.id.imgZapLogo)

            channelDrawer =
                findViewById(R.id.channelDrawer)

            listDrawerChannels =
                findViewById(R.id.listDrawerChannels)

            // Read once here; other methods read the same extra again from the intent.
            val isVod = intent.getBooleanExtra("is_vod", false)

            // Runs after every view is bound, since its listeners and updater write to txtProgram,
            // the overlay and the time labels.
            setupPlayer()

            // Posted so focus is taken after the first layout pass.
            progressBar.post {
                progressBar.requestFocus()
            }



            // A click on the video opens hidden VOD controls, or shows the top bar briefly for
            // live TV; visible VOD controls ignore it.
            playerView.setOnClickListener {

                val isVod =
                    intent.getBooleanExtra("is_vod", false)

                if (isVod && !controlsVisible) {

                    showControls()

                } else if (!isVod) {

                    showLiveInfoBar()

                }

            }

            findViewById<View>(R.id.controlBar)
                .setOnClickListener {

                    showControls()

                }
            // Starts from a hidden, transparent state so the fade in showControls has something to
            // animate from.
            controlsVisible = false
            controlBar.visibility = View.INVISIBLE
            topBar.visibility = View.INVISIBLE

            if (isVod) {

                bottomOverlay.visibility = View.GONE

            } else {

                bottomOverlay.visibility = View.INVISIBLE

            }

            controlBar.alpha = 0f
            topBar.alpha = 0f
            bottomOverlay.alpha = 0f

            // VOD opens with controls showing and the auto-hide timer running; live TV starts
            // bare, with the overlays removed from layout.
            if (isVod) {

                showControls() // VOD = controls open

            } else {

                controlsVisible = false
                controlBar.visibility = View.GONE
                topBar.visibility = View.GONE
                bottomOverlay.visibility = View.GONE

            }
            // Back events not consumed by the key handlers below finish the activity with its exit
            // transition.
            onBackPressedDispatcher.addCallback(
                this,
                object : OnBackPressedCallback(true) {
                    override fun handleOnBackPressed() {
                        finishAfterTransition()
                    }
                }
            )

        } else {
            openInVLC()
        }
    }

    /**
     * Builds the player with a buffer profile chosen by the is_vod extra, picks the media source,
     * registers listeners and starts polling; it must run after the views are bound and before any
     * key handler touches player.
     */
    private fun setupPlayer() {
        trackSelector = DefaultTrackSelector(
            this
        )

        val isVod =
            intent.getBooleanExtra(
                "is_vod",
                false
            )

        // VOD keeps 5 to 15 s buffered and starts after 1 s; live keeps only 1 to 3 s and starts
        // after 0.5 s, holding far less data ahead.
        val loadControl =
            if (isVod) {

                // VOD BUFFER

                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        5000,   // min
                        15000,  // max
                        1000,   // play start
                        2000    // rebuffer
                    )
                    .build()

            } else {

                // LIVE BUFFER

                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        1000,
                        3000,
                        500,
                        1000
                    )
                    .build()
            }

        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()

        player.repeatMode =
            Player.REPEAT_MODE_OFF

        player.volume = 1f
        playerView.player = player
        // Holds a CPU wake lock while playing; the window flag below keeps the screen on.
        player.setWakeMode(
            C.WAKE_MODE_LOCAL
        )
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        // The built-in controller is off; every overlay here is drawn by this activity.
        playerView.setUseController(false)
        val mediaItem = MediaItem.fromUri(url)

        // Only VOD that is not an m3u8 playlist goes through the disk cache as a progressive
        // stream; m3u8 VOD and all live streams use the player's default source. Channel switches
        // and reconnects later load plain media items too.
        if (isVod) {
            if (
                url.contains(".m3u8", true) ||
                url.contains("m3u8", true)
            ) {
                player.setMediaItem(mediaItem)

            } else {

                val mediaSource =
                    ProgressiveMediaSource.Factory(
                        getCacheDataSource()
                    )
                        .createMediaSource(mediaItem)

                player.setMediaSource(mediaSource)
            }
        } else {

            player.setMediaItem(mediaItem)
        }


        // prepare only starts loading; the listeners added after it still receive the state
        // changes and tracks.
        player.prepare()
        player.addListener(
            object : Player.Listener {

                override fun onTracksChanged(
                    tracks: Tracks
                ) {

                    // Lists are rebuilt from scratch so tracks from a previous stream never
                    // remain.
                    videoGroups.clear()
                    audioLanguages.clear()

                    for (group in tracks.groups) {

                        // VIDEO TRACKS
                        if (group.type == C.TRACK_TYPE_VIDEO) {

                            videoGroups.add(group)
                        }

                        // AUDIO TRACKS
                        if (group.type == C.TRACK_TYPE_AUDIO) {

                            for (i in 0 until group.length) {

                                val format =
                                    group.getTrackFormat(i)

                                val lang =
                                    format.language

                                // Keeps each language code once, so tracks in en, en and fr yield
                                // en, fr.
                                if (
                                    !lang.isNullOrEmpty() &&
                                    !audioLanguages.contains(lang)
                                ) {

                                    audioLanguages.add(lang)
                                }
                            }
                        }
                    }
                }
            }
        )
        player.addListener(
            object : Player.Listener {

                override fun onIsPlayingChanged(
                    isPlaying: Boolean
                ) {
                }

                override fun onPlaybackStateChanged(
                    playbackState: Int
                ) {

                    when (playbackState) {

                        Player.STATE_IDLE -> {

                            showOverlay("Player Idle")
                        }

                        Player.STATE_BUFFERING -> {

                            // Buffering shows in both the overlay and the program line until
                            // STATE_READY restores the default text.
                            showOverlay("⏳ Buffering...")

                            txtProgram.text =
                                "Buffering..."
                        }

                        Player.STATE_READY -> {

                            // A ready state means the stream works, so the retry budget refills
                            // and the pending-retry flag clears.
                            reconnectAttempts = 0
                            isReconnectRunning = false
                            hideOverlay()

                            // Runs on every ready state but acts once per stream thanks to
                            // playbackRestored.
                            restorePlaybackPosition()
                            // Effects are set up 500 ms later, and only once a nonzero audio
                            // session id exists.
                            handler.postDelayed({
                                initializeAudioEffects()
                            }, 500)

                            txtProgram.text =
                                defaultProgramText
                        }

                        Player.STATE_ENDED -> {

                            showOverlay("Playback Ended")
                        }
                    }
                }

                override fun onPlayerError(
                    error: PlaybackException
                ) {
                    super.onPlayerError(error)

                    // Every player error leads to reconnectStream, which limits itself to five
                    // tries.
                    showOverlay("⚠ Stream Error")
                    reconnectStream()
                }
            }
        )

        player.play()

        // Polling starts here and re-posts itself for the life of the activity.
        startProgressUpdater()
    }

    /**
     * Returns a factory that reads from the shared disk cache and fills it from the default
     * upstream; the cache itself is created on first VOD use.
     */
    private fun getCacheDataSource():
            CacheDataSource.Factory {

        if (simpleCache == null) {

            // 1 GiB ceiling; the least recently used entries are evicted once it is exceeded.
            val cacheSize =
                1024L * 1024L * 1024L // 1GB

            val videoCacheDir =
                File(
                    cacheDir,
                    "video_cache"
                )

            simpleCache =
                SimpleCache(
                    videoCacheDir,
                    LeastRecentlyUsedCacheEvictor(
                        cacheSize
                    ),
                    StandaloneDatabaseProvider(
                        this
                    )
                )
        }

        val upstreamFactory =

            DefaultDataSource.Factory(
                this
            )

        // FLAG_IGNORE_CACHE_ON_ERROR bypasses the cache for the rest of a request after a cache
        // error, so the read goes on from upstream.
        return CacheDataSource.Factory()

            .setCache(
                simpleCache!!
            )

            .setUpstreamDataSourceFactory(
                upstreamFactory
            )

            .setFlags(
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR
            )
    }

    // Updater

    private fun startProgressUpdater() {

        handler.post(object : Runnable {

            override fun run() {

                // Guards the run against a player that is not assigned yet.
                if (this@PlayerActivity::player.isInitialized) player.let { exoPlayer ->

                    val duration = exoPlayer.duration
                    val position = exoPlayer.currentPosition
                    val buffered = exoPlayer.bufferedPosition

                    // Remaining time is scaled by speed: 480000 ms left at 2x shows -04:00.
                    val remaining = (duration - position) / selectedSpeed

                    // Live streams report TIME_UNSET or no positive duration, so they show LIVE
                    // and hide the disabled bar.
                    if (duration > 0 && duration != C.TIME_UNSET) {

                        progressBar.isEnabled = true

                        // Both fractions run from 0 to 1 of the duration; 120000 ms into 600000 ms
                        // gives 0.2.
                        progressBar.setProgress(position.toFloat() / duration)
                        progressBar.setBufferedProgress(buffered.toFloat() / duration)
                        progressBar.invalidate()

                        txtCurrentTime.text = formatTime(position)
                        txtTotalTime.text = "-${formatTime(remaining.toLong())}"
                        progressBar.visibility = View.VISIBLE

                    } else {
                        txtCurrentTime.text = ""
                        txtTotalTime.text = "LIVE"
                        progressBar.isEnabled = false
                        progressBar.visibility = View.GONE
                    }
                }

                // Smart delay based on speed/state
                val delay = when {
                    // Faster playback refreshes the bar more often so it does not jump. At 1x it
                    // refreshes every 1 s with controls shown and every 2.5 s with them hidden.
                    // The runnable re-posts itself until onDestroy clears the handler.
                    selectedSpeed >= 2f -> 250L
                    selectedSpeed >= 1.5f -> 400L
                    selectedSpeed > 1f -> 600L
                    controlsVisible -> 1000L
                    else -> 2500L
                }

                handler.postDelayed(this, delay)
            }
        })
    }

    // Remote key handling

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Zap Preview

        if (zapMode) {

            // Zap confirm and cancel are taken here, before onKeyDown, so Enter plays the
            // previewed channel instead of showing the info bar; other keys fall through and keep
            // zapping.
            if (event.action == KeyEvent.ACTION_DOWN) {

                when (event.keyCode) {

                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {

                        // Closing the preview early; its pending 5 s timeout later only hides an
                        // overlay that is already gone.
                        zapMode = false

                        zapOverlay.visibility =
                            View.GONE

                        currentChannelIndex =
                            zapIndex

                        val channel =
                            channelList[
                                    currentChannelIndex
                            ]

                        playChannel(channel)

                        return true
                    }

                    KeyEvent.KEYCODE_BACK -> {

                        zapMode = false

                        zapOverlay.visibility =
                            View.GONE

                        return true
                    }
                }
            }
        }
        // Enter Side Drawer
        if (event.action == KeyEvent.ACTION_DOWN &&
            !drawerVisible  &&
            !controlsVisible &&
            event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
            &&
            !zapMode &&
            channelList.isNotEmpty() &&
            !intent.getBooleanExtra("is_vod", false)
        ) {

            // The drawer opens only for live TV, with controls hidden, no zap preview and a
            // non-empty list.
            showChannelDrawer()

            return true
        }
        // Keys while the drawer is open
        if (drawerVisible &&
            event.action == KeyEvent.ACTION_DOWN
        ) {

            // Drawer keys are consumed here except Up and Down away from the ends, which reach the
            // ListView for normal movement.
            when (event.keyCode) {

                KeyEvent.KEYCODE_BACK -> {

                    hideChannelDrawer()
                    return true
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {

                    hideChannelDrawer()
                    return true
                }
                // Loop top to bottom

                KeyEvent.KEYCODE_DPAD_UP -> {

                    // Up from the first row, or with nothing selected (-1), jumps to the last
                    // channel.
                    if (listDrawerChannels.selectedItemPosition <= 0) {

                        listDrawerChannels.setSelection(
                            channelList.lastIndex
                        )

                        return true
                    }
                }
                // Loop bottom to top

                KeyEvent.KEYCODE_DPAD_DOWN -> {

                    // Down from the last row wraps to the first.
                    if (listDrawerChannels.selectedItemPosition >= channelList.lastIndex
                    ) {

                        listDrawerChannels.setSelection(
                            0
                        )

                        return true
                    }
                }
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_ENTER -> {

                    val index =
                        listDrawerChannels.selectedItemPosition

                    // selectedItemPosition is -1 when nothing is selected; the key is still
                    // consumed.
                    if (index >= 0) {

                        currentChannelIndex =
                            index

                        val channel =
                            channelList[index]

                        playChannel(channel)

                        hideChannelDrawer()
                    }

                    return true
                }
            }
        }

        // Manual drawer selection fallback

        if (drawerVisible &&
            event.action == KeyEvent.ACTION_DOWN &&
            (
                    event.keyCode ==
                    KeyEvent.KEYCODE_DPAD_CENTER ||
                            event.keyCode ==
                            KeyEvent.KEYCODE_ENTER
                    )
        ) {

            val index =
                listDrawerChannels.selectedItemPosition

            if (index >= 0) {

                currentChannelIndex = index

                val channel =
                    channelList[index]

                playChannel(channel)

                hideChannelDrawer()
            }

            return true
        }

        // Anything not consumed above reaches onKeyDown through the normal dispatch.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Receives keys that dispatchKeyEvent passed on; for VOD the D-pad seeks, cycles the aspect,
     * opens settings and toggles play. Handled keys return true.
     */
    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {

        val isVod =
            intent.getBooleanExtra(
                "is_vod",
                false
            )

            if (isVod) {

                when (keyCode) {

                    KeyEvent.KEYCODE_BACK -> {

                        finish()

                    }

                    KeyEvent.KEYCODE_DPAD_LEFT -> {

                        seekBackward()

                    }

                    KeyEvent.KEYCODE_DPAD_RIGHT -> {

                        seekForward()

                    }

                    KeyEvent.KEYCODE_DPAD_UP -> {

                        changeScreenModeNext()

                    }

                    KeyEvent.KEYCODE_DPAD_DOWN -> {

                        openSettings()

                    }

                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_DPAD_CENTER -> {

                        togglePlayPause()

                    }

                    else -> return super.onKeyDown(
                        keyCode,
                        event
                    )
                }

                return true
            }
        // Live TV: left cycles audio modes, right opens the drawer, up and down zap, Enter
        // confirms or shows the info bar, Menu lists recent channels.
        when (keyCode) {

            KeyEvent.KEYCODE_BACK -> {

                // Back first closes a zap preview; only a second press leaves the activity.
                if (zapMode) {

                    zapMode = false

                    zapOverlay.visibility =
                        View.GONE

                    return true
                }

                finish()
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {

                // Toggle Audio Modes

                nextAudioMode()
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {

                // Reached when dispatchKeyEvent did not open the drawer itself, such as with
                // controls showing.
                showChannelDrawer()
            }

            KeyEvent.KEYCODE_DPAD_UP -> {

                // A new zap starts from the playing channel; while a preview is open, presses move
                // on from the previewed one.
                if (!zapMode) {
                    zapIndex = currentChannelIndex
                }

                // Wraps in both directions: with 20 channels, Up from index 19 goes to 0 and Down
                // from 0 goes to 19.
                zapIndex++

                if (zapIndex >= channelList.size) {
                    zapIndex = 0
                }

                showZapChannel(zapIndex)
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {

                if (!zapMode) {
                    zapIndex = currentChannelIndex
                }

                zapIndex--

                if (zapIndex < 0) {
                    zapIndex = channelList.lastIndex
                }

                showZapChannel(zapIndex)
            }

            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {

                if (zapMode) {

                    zapMode = false

                    zapOverlay.visibility =
                        View.GONE

                    currentChannelIndex =
                        zapIndex

                    val channel =
                        channelList[
                                currentChannelIndex
                        ]

                    playChannel(channel)

                    return true
                }

                // Enter with no preview open just shows the top bar.
                showLiveInfoBar()
            }

            KeyEvent.KEYCODE_MENU -> {

                // Menu opens the recently played channels.
                showRecentChannelsDialog()

            }

            else -> return super.onKeyDown(
                keyCode,
                event
            )
        }

        return true
    }

    // Report the watched channel for the activation code

    private fun updateWatching(channelName: String) {

        // Reads the activation code saved under RBN_IPTV; without one no report is sent.
        val prefs =
            getSharedPreferences(
                "RBN_IPTV",
                MODE_PRIVATE
            )

        val token =
            prefs.getString(
                "activation_code",
                ""
            ) ?: ""

        if (token.isEmpty()) return

        // A callback that does nothing, for whatever response type updateChannel returns, so the
        // report's result and any failure are ignored.
        fun <T> watchingCallback(): Callback<T> =
            object : Callback<T> {

                override fun onResponse(
                    call: Call<T>,
                    response: Response<T>
                ) {
                }

                override fun onFailure(
                    call: Call<T>,
                    t: Throwable
                ) {
                }
            }

        // enqueue runs the request off the main thread and returns at once, so onCreate is not
        // held up.
        ActivationApiClient.getInstance()
            .updateChannel(
                token,
                channelName
            )
            .enqueue(
                watchingCallback()
            )
    }

    // ▶⏸ Toggle Play / Pause

    private fun togglePlayPause() {

        val now =
            System.currentTimeMillis()

        // Ignores a second toggle within 250 ms, so a repeated remote key does not pause and
        // resume at once.
        if (now - lastPlayPauseTime < 250L) {
            return
        }

        lastPlayPauseTime = now

        player.let {

            if (it.isPlaying) {

                it.pause()

                showOverlay("⏸ PAUSED")

            } else {

                it.play()

                showOverlay("▶ PLAYING")
            }
        }
    }

    // Open settings
    private fun openSettings() {

        val intent =
            Intent(
                this,
                SettingsActivity::class.java
            )

        // SettingsActivity gets the languages found so far; its choices return through
        // settingsLauncher.
        intent.putStringArrayListExtra(
            "audio_languages",
            ArrayList(audioLanguages)
        )

        settingsLauncher.launch(intent)
    }

    // VOD seeking

    private fun seekForward() {

        val now =
            System.currentTimeMillis()

        // 1.5 sec reset
        if (now - lastSeekTime > 1500) {

            // A pause longer than 1.5 s restarts the ladder at 10 s.
            seekStepCount = 0
        }

        lastSeekTime = now

        // Quick presses seek 10, 15, 20 then 25 s; the fifth within the window seeks nothing and
        // moves focus to the seek bar, as does every later press until a pause.
        seekStepCount++

        val seekAmount =
            when (seekStepCount) {

                1 -> 10
                2 -> 15
                3 -> 20
                4 -> 25

                else -> {

                    // Show seek bar enter mode

                    showControls()

                    controlBar.visibility =
                        View.VISIBLE

                    progressBar.visibility =
                        View.VISIBLE

                    // Focus is requested now and again after layout, since the bar may only take
                    // focus once visible.
                    progressBar.requestFocus()

                    progressBar.post {
                        progressBar.requestFocus()
                    }

                    return
                }
            }

        player.let { p ->

            val duration = p.duration

            // Clamped to the duration when known: at 590 s of 600 s, +15 s lands on 600 s; without
            // a duration the target is not clamped.
            val newPosition =

                if (duration > 0) {

                    (p.currentPosition + (seekAmount * 1000))
                        .coerceAtMost(duration)

                } else {

                    p.currentPosition + (seekAmount * 1000)
                }

            p.seekTo(newPosition)

            showOverlay("+${seekAmount} SEC")
        }

        // Seeking counts as activity and restarts the 5 s auto-hide.
        resetHideTimer()
    }

    /**
     * Mirrors seekForward and shares its step counter, so switching direction quickly keeps
     * growing the step.
     */
    private fun seekBackward() {

        val now = System.currentTimeMillis()

        if (now - lastSeekTime > 1500) {
            seekStepCount = 0
        }

        lastSeekTime = now
        seekStepCount++

        val seekAmount = when (seekStepCount) {
            1 -> 10
            2 -> 15
            3 -> 20
            4 -> 25
            else -> {

                // Show seek bar enter mode

                showControls()

                controlBar.visibility =
                    View.VISIBLE

                progressBar.visibility =
                    View.VISIBLE

                progressBar.requestFocus()

                progressBar.post {
                    progressBar.requestFocus()
                }

                return
            }
        }

        // Clamped at 0: at 8 s, a 10 s step goes to the start.
        player.let { p ->
            val newPosition =
                (p.currentPosition - (seekAmount * 1000))
                    .coerceAtLeast(0)

            p.seekTo(newPosition)
            showOverlay("-${seekAmount} SEC")
        }
        resetHideTimer()
    }

    // Zap preview with channel number

    private fun showZapChannel(index: Int) {

        // An empty list shows nothing, which also absorbs the index -1 the Down key produces then.
        if (channelList.isEmpty()) return

        zapMode = true

        zapIndex = index

        val channel =
            channelList[index]

        // A channel without an icon keeps whatever logo the previous preview loaded.
        channel.stream_icon?.let { icon ->

            Glide.with(this)
                .load(icon)
                .placeholder(
                    R.drawable.ic_launcher_foreground
                )
                .error(
                    R.drawable.ic_launcher_foreground
                )
                .into(imgZapLogo)
        }

        // The number shown is index + 101, as in the drawer; index 0 reads 101.
        txtZapChannel.text =
            "${zapIndex + 101}  ${channel.name}"

        // The second line gives the 1-based position and the list size, such as 1 of 250.
        txtZapProgram.text =
            getString(
                R.string.zap_channel_info,
                zapIndex + 1,
                channelList.size
            )

        // Show and keep focus stable for TV D-pad

        hideControls()

        // Focus moves to the video so D-pad keys keep reaching this activity's handlers while the
        // controls fade out.
        playerView.isFocusable = true
        playerView.isFocusableInTouchMode = true
        playerView.requestFocus()

        zapOverlay.visibility =
            View.VISIBLE

        // Each move cancels the old timeout, so the preview closes 5 s after the last key press
        // without playing anything.
        zapRunnable?.let {
            handler.removeCallbacks(it)
        }

        zapRunnable = Runnable {

            zapMode = false

            zapOverlay.visibility =
                View.GONE
        }

        handler.postDelayed(
            zapRunnable!!,
            5000
        )
    }

    // Show side panel

    private fun showChannelDrawer() {

        // The adapter is rebuilt on each open from the current list, labelled like the zap
        // preview.
        drawerVisible = true

        val names =
            channelList.mapIndexed { i, channel ->

                "${i + 101}  ${channel.name}"
            }

        val adapter =
            ArrayAdapter(
                this,
                R.layout.item_channel_drawer,
                R.id.txtChannelDrawer,
                names
            )

        listDrawerChannels.adapter = adapter
        channelDrawer.visibility = View.VISIBLE

        // Marks the playing channel; the D-pad selection itself is left to the ListView.
        listDrawerChannels.setItemChecked(
            currentChannelIndex,
            true
        )

        listDrawerChannels.requestFocus()

        // Click selection follows the same path as Enter in dispatchKeyEvent.
        listDrawerChannels.setOnItemClickListener { _, _, position, _ ->

            currentChannelIndex = position

            val channel =
                channelList[position]

            playChannel(channel)

            hideChannelDrawer()
        }
    }

    private fun hideChannelDrawer() {

        drawerVisible = false

        channelDrawer.visibility = View.GONE
        // Focus returns to the video and the info bar shows briefly for the channel now playing.
        playerView.requestFocus()
        showLiveInfoBar()
    }

    // Cycle aspect ratio

    private fun changeScreenModeNext() {

        // Cycles 0 to 3 and wraps back to Fit.
        resizeModeIndex++

        if (resizeModeIndex >= resizeModes.size) {
            resizeModeIndex = 0
        }

        applyScreenMode()
    }

    private fun applyScreenMode() {

        playerView.resizeMode =
            resizeModes[resizeModeIndex]

        val modeName =
            when (resizeModeIndex) {

                0 -> "Fit"
                1 -> "Stretch"
                2 -> "Zoom"
                3 -> "Wide"

                else -> "Fit"
            }

        showOverlay("Aspect: $modeName")
    }

    // Back to previous channel

    private fun switchToLastChannel() {

        // Without a previous channel nothing happens.
        val previous =
            lastChannel
                ?: return

        // Save current before switching

        val current =
            channelList.getOrNull(
                currentChannelIndex
            )

        // Records the current channel in recents before leaving it.
        current?.let {
            addRecentChannel(it)
        }

        val index =
            channelList.indexOfFirst {
                it.url == previous.url
            }

        // A previous channel no longer in the list is not played. playChannel then sets
        // lastChannel to the channel being left, so repeated calls flip between two channels.
        if (index != -1) {

            currentChannelIndex = index
            playChannel(previous)
        }
    }

    // Play a channel from the list

    private fun playChannel(channel: Channel) {

        try {

            // Save current playing channel as last channel

            val currentChannel =
                channelList.find {
                    it.url == url
                }

            // Only a real change updates lastChannel; replaying the same URL keeps the older one.
            if (
                currentChannel != null &&
                currentChannel.url != channel.url
            ) {
                lastChannel = currentChannel
            }

            // Must run before url changes, so the position is stored under the outgoing stream.
            savePlaybackPosition()

            // Lets the next ready state resume the new stream if its URL matches the saved one.
            playbackRestored = false

            url = channel.url

            // ADD RECENT CHANNEL

            addRecentChannel(channel)
            txtChannelName.text = channel.name
            // Relies on the caller having set currentChannelIndex first.
            txtChannelNumber.text =
                "CH ${currentChannelIndex + 101}"
            txtProgram.text = "Loading..."

            val mediaItem =
                MediaItem.fromUri(url)

            player.let {

                // Replaces the whole playlist; prepare and play restart loading at once.
                it.setMediaItem(mediaItem)
                it.prepare()
                it.play()

                showOverlay(channel.name)
            }

        } catch (e: Exception) {

            e.printStackTrace()

            // Any failure keeps the activity open and shows a toast.
            showPlayerToast(
                "Channel Switch Failed"
            )
        }
    }

    private fun reconnectStream() {

        if (isReconnectRunning) return

        // After five failed tries the stream stays stopped; only a later ready state resets the
        // count.
        if (reconnectAttempts >= maxReconnectAttempts) {
            showOverlay("❌ Stream Failed")
            isReconnectRunning = false
            return
        }

        isReconnectRunning = true
        reconnectAttempts++

        showOverlay("🔄 Reconnecting... (${reconnectAttempts}/${maxReconnectAttempts})")

        // Waits 1.2 s, then rebuilds the item from url, so a channel switch in between retries the
        // new channel.
        playerView.postDelayed({

            try {

                player.let {

                    it.stop()
                    it.clearMediaItems()
                    val mediaItem =
                        MediaItem.fromUri(url)
                    it.setMediaItem(mediaItem)
                    it.prepare()
                    it.play()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Cleared whether the retry threw or not, so the next error can schedule another.
            isReconnectRunning = false

        }, 1200)
    }

    private fun savePlaybackPosition() {

        try {

            // apply writes asynchronously, so calling this from onPause does not block. Live
            // streams are saved too, but restore skips them for lack of a duration.
            resumePrefs.edit()
                .putString(
                    "last_url",
                    url
                )
                .putLong(
                    "last_position",
                    player.currentPosition
                )
                .putFloat(
                    "last_speed",
                    player.playbackParameters.speed
                )
                .apply()

        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    private fun restorePlaybackPosition() {

        if (playbackRestored) return

        try {

            val lastUrl =
                resumePrefs.getString(
                    "last_url",
                    null
                ) ?: return

            // Prevent cross-channel resume

            if (lastUrl != url) return

            val savedPosition =
                resumePrefs.getLong(
                    "last_position",
                    0L
                )

            val savedSpeed =
                resumePrefs.getFloat(
                    "last_speed",
                    1f
                )

            // Nothing to resume without a known duration

            if (
                player.duration <= 0L ||
                player.duration ==
                C.TIME_UNSET
            ) {

                // Still marked done, so a live stream does not try again on each ready state.
                playbackRestored = true

                return
            }

            // A VOD left at 754000 ms and reopened with the same URL starts at 12:34.
            player.seekTo(savedPosition)

            playbackRestored = true

            // Restores the saved speed along with the position; selectedSpeed keeps the
            // remaining time and the refresh rate in step with it.
            selectedSpeed = savedSpeed

            player.setPlaybackParameters(
                PlaybackParameters(
                    savedSpeed
                )
            )

            showOverlay(
                "▶ Resumed Playback"
            )

        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    // Briefly show the live info bar
    private fun showLiveInfoBar() {

        topBar.visibility = View.VISIBLE
        topBar.alpha = 1f

        // Each call posts its own fade without cancelling earlier ones, so after several quick
        // calls the bar fades 4 s after the first.
        handler.postDelayed({

            topBar.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    topBar.visibility = View.GONE
                }
                .start()

        }, 4000)
    }

    // Save and Limit the recent channel

    private fun addRecentChannel(
        channel: Channel
    ) {

        // REMOVE DUPLICATE

        recentChannels.removeAll {
            // Matching by URL moves a replayed channel to the front instead of listing it twice.
            it.url == channel.url
        }

        // ADD TOP

        recentChannels.add(
            0,
            channel
        )

        // LIMIT HISTORY

        if (recentChannels.size > 15) {

            // At most one entry is over the limit per call, so dropping the last keeps 15; a 16th
            // distinct channel pushes out the oldest.
            recentChannels.removeAt(
                recentChannels.lastIndex
            )
        }
    }
    private fun showRecentChannelsDialog() {

        // Empty history gives a toast instead of an empty dialog.
        if (recentChannels.isEmpty()) {

            showPlayerToast(
                "No Recent Channels"
            )

            return
        }

        val dialogView =
            layoutInflater.inflate(
                R.layout.dialog_recent_channels,
                null
            )

        val listView =
            dialogView.findViewById<ListView>(
                R.id.listRecentChannels
            )

        val names =
            recentChannels.map {
                it.name
            }

        val adapter =
            ArrayAdapter(
                this,
                R.layout.item_recent_channel,
                R.id.txtChannel,
                names
            )

        listView.adapter = adapter

        val dialog =
            AlertDialog.Builder(this)
                .setView(dialogView)
                .create()

        // Transparent window so only the inflated layout's own background shows.
        dialog.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )

        dialog.show()

        listView.requestFocus()

        listView.setOnItemClickListener { _, _, position, _ ->

            val selected =
                recentChannels[position]

            // The pick is mapped back to channelList by URL; if it is no longer there, the dialog
            // just closes.
            val index =
                channelList.indexOfFirst {
                    it.url == selected.url
                }

            if (index != -1) {

                currentChannelIndex =
                    index

                playChannel(selected)
            }

            dialog.dismiss()
        }
    }
    private fun showOverlay(text: String) {

        // Cancelling the running animation and the pending hide lets a new message replace the old
        // one and restart its timer.
        txtOverlay.animate().cancel()

        txtOverlay.text = text
        txtOverlay.alpha = 0f
        txtOverlay.visibility = View.VISIBLE

        txtOverlay.scaleX = 0.85f
        txtOverlay.scaleY = 0.85f

        txtOverlay.animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(120)
            .start()

        overlayRunnable?.let {
            handler.removeCallbacks(it)
        }

        overlayRunnable = Runnable {

            txtOverlay.animate()
                .alpha(0f)
                .setDuration(120)
                .withEndAction {
                    txtOverlay.visibility = View.GONE
                }
                .start()
        }

        // The fade-out starts 1 s after the 120 ms fade-in begins and lasts 120 ms before the view
        // is removed.
        handler.postDelayed(overlayRunnable!!, 1000)
    }

    private fun hideOverlay() {

        // Removes the overlay at once, cutting any fade; called when playback becomes ready.
        txtOverlay.animate().cancel()
        txtOverlay.visibility = View.GONE
        txtOverlay.alpha = 0f
    }

    private fun showPlayerToast(message: String) {

        val layout =
            layoutInflater.inflate(
                R.layout.custom_player_toast,
                null
            )

        val txtMessage =
            layout.findViewById<TextView>(
                R.id.txtToastMessage
            )

        txtMessage.text = message

        // A centered toast with a custom view, shown for the short duration.
        val toast = Toast(this)

        toast.duration = Toast.LENGTH_SHORT
        toast.view = layout

        toast.setGravity(
            Gravity.CENTER,
            0,
            0
        )

        toast.show()
    }

    private fun showControls() {
        val isVod = intent.getBooleanExtra("is_vod", false)

        // Already visible: snap to full opacity without animating and restart the auto-hide timer.
        if (controlsVisible) {
            controlBar.alpha = 1f
            topBar.alpha = 1f
            bottomOverlay.alpha = 1f
            controlBar.visibility = View.VISIBLE
            topBar.visibility = View.VISIBLE
            if (!isVod) bottomOverlay.visibility = View.VISIBLE else bottomOverlay.visibility = View.GONE
            resetHideTimer()
            return
        }

        controlsVisible = true
        // Focus goes to the seek bar so left and right reach it; asked again after layout if it
        // did not stick.
        progressBar.requestFocus()

        controlBar.animate().cancel()
        topBar.animate().cancel()
        bottomOverlay.animate().cancel()

        controlBar.visibility = View.VISIBLE
        topBar.visibility = View.VISIBLE
        // The bottom overlay belongs to live TV only; VOD removes it from layout.
        if (!isVod) bottomOverlay.visibility = View.VISIBLE else bottomOverlay.visibility = View.GONE

        controlBar.animate().alpha(1f).setDuration(160).start()
        topBar.animate().alpha(1f).setDuration(160).start()
        if (!isVod) bottomOverlay.animate().alpha(1f).setDuration(160).start()

        progressBar.post {
            if (!progressBar.hasFocus()) {
                progressBar.requestFocus()
            }
        }

        resetHideTimer()
    }

    private fun hideControls() {

        controlsVisible = false

        controlBar.animate().cancel()
        topBar.animate().cancel()
        bottomOverlay.animate().cancel()

        // Views become GONE only when the 160 ms fade ends; cancelling a fade skips its end
        // action.
        controlBar.animate()
            .alpha(0f)
            .setDuration(160)
            .withEndAction {
                controlBar.visibility = View.GONE
            }
            .start()

        topBar.animate()
            .alpha(0f)
            .setDuration(160)
            .withEndAction {
                topBar.visibility = View.GONE
            }
            .start()

        bottomOverlay.animate()
            .alpha(0f)
            .setDuration(160)
            .withEndAction {
                bottomOverlay.visibility = View.GONE
            }
            .start()
    }
    private fun resetHideTimer() {

        // Only one hide is pending at a time; each call pushes it back to 5 s from now.
        hideRunnable?.let {
            handler.removeCallbacks(it)
        }

        hideRunnable = Runnable {

            if (!isUserInteracting) {
                hideControls()
            }
        }

        handler.postDelayed(hideRunnable!!, 5000)
    }

    // External VLC Player

    private fun openInVLC() {

        try {

            val intent = Intent(Intent.ACTION_VIEW)
            // Targets the VLC package directly; if it is not installed, startActivity throws and
            // the toast appears while this activity stays open.
            intent.`package` = "org.videolan.vlc"
            intent.setDataAndType(Uri.parse(url), "video/*")
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            showPlayerToast("Please Install VLC Player")
        }
    }

    // Check TV

    private fun isTV(): Boolean {
        // Leanback is the feature Android TV devices declare.
        return packageManager.hasSystemFeature("android.software.leanback")
    }

    // Time format
    private fun formatTime(ms: Long): String {
        // 3725000 ms is 3725 s, giving 01:02:05; 65000 ms gives 01:05, since hours are dropped
        // when zero.
        val totalSeconds = ms / 1000
        val seconds = (totalSeconds % 60).toInt()
        val minutes = ((totalSeconds / 60) % 60).toInt()
        val hours = (totalSeconds / 3600).toInt()

        return if (hours > 0)
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        else
            String.format("%02d:%02d", minutes, seconds)
    }

    private fun initializeAudioEffects() {
        if (audioEffectsInitialized) return

        try {

            // Session id 0 means no audio session yet; the method then returns without setting the
            // flag, so a later ready state tries again.
            val sessionId = player.audioSessionId

            if (
                sessionId != 0 &&
                equalizer == null
            ) {

                // Priority 0 with the player's session attaches both effects to this player's
                // output.
                equalizer =
                    Equalizer(
                        0,
                        sessionId
                    )

                equalizer?.enabled = true

                bassBoost =
                    BassBoost(
                        0,
                        sessionId
                    )

                bassBoost?.enabled = true

                audioEffectsInitialized = true
            }

        } catch (e: Exception) {

            // A failure is logged and the flag stays unset.
            e.printStackTrace()
        }
    }
    private fun safeBandLevel(level: Int): Short {

        // Clamps a millibel level to the equalizer's reported range, or to -1500 to 1500 without
        // one; a range of -1200 to 1200 turns 1500 into 1200, and 0 stays 0.
        val min =
            equalizer?.bandLevelRange?.get(0)
                ?: -1500

        val max =
            equalizer?.bandLevelRange?.get(1)
                ?: 1500

        return level.coerceIn(
            min.toInt(),
            max.toInt()
        ).toShort()
    }

    private fun nextAudioMode() {

        // Advances before applying, wrapping after Power Sound back to Normal.
        currentAudioMode++

        if (currentAudioMode >= audioModes.size) {
            currentAudioMode = 0
        }

        val mode = audioModes[currentAudioMode]

        try {

            // Same reset-then-apply scheme as the settings handler but with its own levels: Bass
            // Boost here uses bass only, Voice Clear lifts band 2 alone and Movie Mode uses 7 and
            // 6 dB.
            equalizer?.enabled = true
            bassBoost?.enabled = true

            // RESET EQUALIZER

            equalizer?.let { eq ->

                for (i in 0 until eq.numberOfBands) {

                    eq.setBandLevel(
                        i.toShort(),
                        safeBandLevel(0)
                    )
                }
            }

            // RESET BASS

            bassBoost?.setStrength(0)

            // APPLY MODE

            when (mode) {

                "Bass Boost" -> {

                    bassBoost?.setStrength(1000)
                }

                "Treble Boost" -> {

                    equalizer?.let { eq ->

                        val top =
                            (eq.numberOfBands - 1).toShort()

                        eq.setBandLevel(
                            top,
                            safeBandLevel(1500)
                        )
                    }
                }

                "Voice Clear" -> {

                    equalizer?.let { eq ->

                        if (eq.numberOfBands > 2)
                            eq.setBandLevel(
                                2,
                                safeBandLevel(1200)
                            )
                    }
                }

                "Movie Mode" -> {

                    equalizer?.let { eq ->

                        if (eq.numberOfBands > 0)
                            eq.setBandLevel(
                                0,
                                safeBandLevel(700)
                            )

                        if (eq.numberOfBands > 1)
                            eq.setBandLevel(
                                1,
                                safeBandLevel(600)
                            )
                    }
                }

                "Power Sound" -> {

                    bassBoost?.setStrength(1000)

                    equalizer?.let { eq ->

                        for (i in 0 until eq.numberOfBands) {

                            eq.setBandLevel(
                                i.toShort(),
                                safeBandLevel(900)
                            )
                        }
                    }
                }

                "Normal" -> {

                    // Nothing extra needed
                    // EQ + BASS already reset above
                }
            }

        } catch (e: Exception) {

            // Do nothing
        }

        // Show text
        txtAudioMode.text = "🔊 $mode"
        // The label shows whether or not the effects applied, and hides 5 s after the last press.
        txtAudioMode.visibility = View.VISIBLE

        audioHideRunnable?.let {
            handler.removeCallbacks(it)
        }

        audioHideRunnable = Runnable {
            txtAudioMode.visibility = View.GONE
        }

        handler.postDelayed(audioHideRunnable!!, 5000)
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, including returns from SettingsActivity.
        HeartbeatManager.start(this)
    }

    override fun onPause() {
        super.onPause()
        // Saves the resume point whenever the activity leaves the foreground.
        savePlaybackPosition()
    }

    override fun onDestroy() {

        super.onDestroy()

        window.clearFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Only the TV path creates a player; the VLC path skips the cleanup here.
        if (::player.isInitialized) {

            hideRunnable?.let {
                handler.removeCallbacks(it)
            }

            overlayRunnable?.let {
                handler.removeCallbacks(it)
            }

            interactionRunnable?.let {
                handler.removeCallbacks(it)
            }

            // Also drops the progress updater and any other pending post.
            handler.removeCallbacksAndMessages(null)

            // RELEASE AUDIO EFFECTS SAFELY

            try {
                // Effects are released before the player, each in its own try, so one failure does
                // not stop the other or the player from being released.
                equalizer?.release()
            } catch (_: Exception) {
            }

            try {
                bassBoost?.release()
            } catch (_: Exception) {
            }

            // RELEASE PLAYER

            player.release()

            // RESET FLAGS

            audioEffectsInitialized = false

            // Cleared so nothing here refers to the released effects.
            equalizer = null
            bassBoost = null
        }
    }
}
