/*
 * Shows a two-level settings menu on a D-pad driven list and returns the chosen value to the
 * caller as an activity result. onCreate builds the audio-language entries from track codes in the
 * starting intent, shows the main menu and installs a key listener. On the main menu, Enter or
 * center switches currentMenu and swaps the list through setupList. In a submenu it turns the
 * chosen label into a code or number, puts one extra on the result and finishes. Back inside a
 * submenu returns to the main menu instead of leaving.
 */
package com.norlevio.rbn_iptv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    private lateinit var txtTitle: TextView

    /**
     * Names the menu on screen. handleMenuClick indexes the matching array by the selected
     * position, so this must change together with every setupList call.
     */
    private var currentMenu = "main"
    /**
     * Display names for the audio tracks, filled in onCreate and used both as list items and,
     * reversed, to produce the returned language code.
     */
    private var languageMenu: Array<String> = arrayOf()

    private val mainMenu = arrayOf(
        "Picture Quality",
        "Audio Modes",
        "Subtitles",
        "Playback Speed",
        "Audio Language"
    )

    private val qualityMenu = arrayOf(
        "1080p Full HD",
        "720p HD",
        "480p SD",
        "Auto"
    )

    private val audioMenu = arrayOf(
        "Normal",
        "Bass Boost",
        "Movie Mode",
        "Voice Clear",
        "Treble Boost",
        "Power Sound"
    )

    private val subtitleMenu = arrayOf(
        "English",
        "Hindi",
        "Arabic",
        "Chinese",
        "Disable Subtitles"
    )

    private val speedMenu = arrayOf(
        "0.5x",
        "1.0x",
        "1.25x",
        "1.5x",
        "2.0x"
    )

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        txtTitle = findViewById(R.id.txtTitle)
        listView = findViewById(R.id.settingsList)

        // A missing extra gives a single English entry, while an empty list gives an empty
        // language menu, since map on an empty list is not null.
        val languages = intent.getStringArrayListExtra("audio_languages")

        // Map track language codes to display names; unknown codes are shown upper-cased
        languageMenu = languages?.map {
            // Two- and three-letter codes share a name, so "eng" shows as "English", and an
            // unlisted code such as "spa" shows as "SPA".
            when(it.lowercase()){
                "en","eng"->"English"
                "hi","hin"->"Hindi"
                "de","ger","deu"->"German"
                "fr","fra"->"French"
                "ta","tam"->"Tamil"
                "ml","mal"->"Malayalam"
                "te","tel"->"Telugu"
                "zh","zho","chi"->"Chinese"
                "ja","jpn"->"Japanese"
                "ko","kor"->"Korean"
                "ar","ara"->"Arabic"
                else->it.uppercase()
            }
        }?.toTypedArray() ?: arrayOf("English")

        setupList(mainMenu)

        listView.setOnKeyListener { _, keyCode, event ->

            if (event.action == KeyEvent.ACTION_DOWN) {

                // Read at key time from the list's own selection, which setupList resets to the
                // first row.
                val position = listView.selectedItemPosition

                when (keyCode) {

                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER -> {

                        handleMenuClick(position)
                        return@setOnKeyListener true
                    }

                    KeyEvent.KEYCODE_BACK -> {

                        // On the main menu Back is left unconsumed, so the event falls through to
                        // the activity's default handling.
                        if (currentMenu != "main") {
                            currentMenu = "main"
                            txtTitle.text = "Settings"
                            setupList(mainMenu)
                            return@setOnKeyListener true
                        }
                    }
                }
            }

            // Key-up events and all other keys are not consumed.
            false
        }

        listView.post {
            listView.requestFocus()
            listView.setSelection(0)
        }
    }

    /**
     * Replaces the adapter on every menu switch, and each row uses the txtOption view of the
     * sidebar layout.
     */
    private fun setupList(items: Array<String>) {

        val adapter = ArrayAdapter(
            this,
            R.layout.item_sidebar_option,
            R.id.txtOption,
            items
        )

        listView.adapter = adapter
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listView.overScrollMode = ListView.OVER_SCROLL_NEVER

        // Posted so that focus and selection apply once the new adapter is laid out, which means
        // each menu switch starts at the top row.
        listView.post {
            listView.requestFocus()
            listView.setSelection(0)
        }
    }

    /**
     * On the main level the position follows mainMenu order, and any other level ends the activity
     * with a RESULT_OK intent.
     */
    private fun handleMenuClick(position: Int) {

        if (currentMenu == "main") {

            when (position) {

                0 -> {
                    currentMenu = "quality"
                    txtTitle.text = "Picture Quality"
                    setupList(qualityMenu)
                }

                1 -> {
                    currentMenu = "audio"
                    txtTitle.text = "Audio Modes"
                    setupList(audioMenu)
                }

                2 -> {
                    currentMenu = "subtitle"
                    txtTitle.text = "Subtitles"
                    setupList(subtitleMenu)
                }

                3 -> {
                    currentMenu = "speed"
                    txtTitle.text = "Playback Speed"
                    setupList(speedMenu)
                }

                4 -> {
                    currentMenu = "language"
                    txtTitle.text = "Audio Language"
                    setupList(languageMenu)
                }
            }

        } else {

            val resultIntent = Intent()

            when (currentMenu) {

                "subtitle" -> {

                    val selected = subtitleMenu[position]

                    // Only the four named languages get a code, and "Disable Subtitles" falls to
                    // "off".
                    val subtitleCode = when(selected){
                        "English"->"eng"
                        "Hindi"->"hin"
                        "Arabic"->"ara"
                        "Chinese"->"chi"
                        else->"off"
                    }

                    resultIntent.putExtra("subtitle", subtitleCode)
                }

                "language" -> {

                    val selected = languageMenu[position]

                    // Reverses the onCreate mapping to two-letter codes, so a track given as "eng"
                    // comes back as "en" and an unlisted "SPA" comes back as "spa".
                    val languageCode = when(selected) {

                        "English"->"en"
                        "Hindi"->"hi"
                        "German"->"de"
                        "French"->"fr"
                        "Tamil"->"ta"
                        "Telugu"->"te"
                        "Malayalam"->"ml"
                        "Chinese"->"zh"
                        "Japanese"->"ja"
                        "Korean"->"ko"
                        "Arabic"->"ar"

                        else->selected.lowercase()
                    }

                    resultIntent.putExtra("language", languageCode)
                }

                "audio" -> {

                    val selected = audioMenu[position]
                    // The label itself is returned, not a code.
                    resultIntent.putExtra("audio_mode", selected)
                }

                "speed" -> {

                    val selected = speedMenu[position]

                    // Converts the label to a float extra, for example "1.25x" gives 1.25f.
                    val playbackSpeed = when(selected){
                        "0.5x"->0.5f
                        "1.0x"->1.0f
                        "1.25x"->1.25f
                        "1.5x"->1.5f
                        "2.0x"->2.0f
                        else->1.0f
                    }

                    resultIntent.putExtra("speed", playbackSpeed)
                }

                "quality" -> {

                    val selected = qualityMenu[position]
                    resultIntent.putExtra("quality", selected)
                }
            }

            // Exactly one extra is set per result, keyed by the submenu, so the caller tells the
            // choice apart by which key is present.
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }
}
