/*
 * Runs a one-screen audio player that starts at the track index passed in the intent, steps
 * forward or back through the parallel tracks and titles arrays, and moves on by itself when a
 * track ends. onCreate builds the MediaPlayer and wires up the buttons, the seek bar and the
 * completion listener. nextTrack, previousTrack and autoPlay reload that same player in place and
 * wrap around the ends by catching the exception an out-of-range index throws. A background thread
 * samples the play position once a second and passes it to a main-thread Handler that updates the
 * seek bar and time labels.
 */
package com.rallalix

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.ads.nativetemplates.NativeTemplateStyle
import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Plays the raw audio tracks listed in tracks one at a time, showing the matching entry of
 * R.array.asmaa as the title. The starting track comes from the "id" intent extra.
 */
class Main2Activity : AppCompatActivity(), AudioManager.OnAudioFocusChangeListener {
    /**
     * Shared position into both tracks and titles; the three track-switching methods move it, and
     * their catch blocks reset it when it runs off either end.
     */
    var index: Int = 0
    lateinit var trackTitle: TextView
    lateinit var elapsedLabel: TextView
    lateinit var remainingLabel: TextView
    lateinit var btn_before1: Button

    lateinit var btn_next1: Button

    lateinit var btn_play1: Button
    var sound: MediaPlayer? = null
    lateinit var seekBar: SeekBar
    /**
     * Length of the current track in milliseconds, read from the player after each prepare; the
     * handler subtracts the position from it to get the remaining time.
     */
    private var totalTime: Int = 0
    var titles: Array<String>? = null

    /**
     * Positions here must line up with the string array loaded into titles. index is used for both,
     * so both must have an entry at every index reached.
     */
    var tracks = arrayOf(R.raw.a1, R.raw.a2, R.raw.a3, R.raw.a4, R.raw.a5,

            R.raw.a7, R.raw.a8, R.raw.a9, R.raw.a10, R.raw.a11, R.raw.a12, R.raw.a13, R.raw.a14,

            R.raw.a15, R.raw.a16, R.raw.a17)

    lateinit var customFont: Typeface
    lateinit var audioManager: AudioManager

    var playing: Boolean = true

    // Receives the current playback position from the polling thread and updates the UI
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // msg.what carries the position in milliseconds, the same unit as seekBar.max, so it
            // goes straight into progress. Example: totalTime 180000 and position 65000 show 1:05
            // elapsed and -1:55 remaining.
            val currentPosition = msg.what
            seekBar.progress = currentPosition
            val elapsedTime = createTimeLabel(currentPosition)
            elapsedLabel.text = elapsedTime
            val remainingTime = createTimeLabel(totalTime - currentPosition)
            remainingLabel.text = "-$remainingTime"
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_main2)


        trackTitle = findViewById(R.id.rr)

        elapsedLabel = findViewById(R.id.a2)
        remainingLabel = findViewById(R.id.a3)
        btn_before1 = findViewById(R.id.btn_before)
        btn_next1 = findViewById(R.id.btn_next)
        btn_play1 = findViewById(R.id.btn_play)
        seekBar = findViewById(R.id.sek)

        // Loads the font from the app's assets folder and applies it to the title and both time
        // labels.
        customFont = Typeface.createFromAsset(assets, "font/qww.ttf")
        trackTitle.typeface = customFont
        elapsedLabel.typeface = customFont
        remainingLabel.typeface = customFont


        val extras = intent.extras
        // getInt gives 0 when the extras hold no "id" key, and the !! throws if the intent carries
        // no extras at all; the value must be a valid index into tracks.
        index = extras!!.getInt("id")
        // MediaPlayer.create returns a player that is already prepared, so duration can be read
        // and start called without a prepare step.
        sound = MediaPlayer.create(this@Main2Activity, tracks[index])
        totalTime = sound!!.duration
        // Focus is requested before the first start, and this activity is the listener for later
        // focus changes.
        requestAudioFocus()
        sound!!.start()
        titles = resources.getStringArray(R.array.asmaa)
        trackTitle.text = titles!![index]


        btn_next1.setOnClickListener {
            // The title grows from nothing around its centre over 500 ms with a slight overshoot;
            // the previous button and the completion listener use the same animation.
            val animation = ScaleAnimation(
                    0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .50f,
                    Animation.RELATIVE_TO_SELF, .50f
            )
            animation.duration = 500
            animation.interpolator = OvershootInterpolator()
            trackTitle.startAnimation(animation)

            this@Main2Activity.nextTrack()
        }
        btn_before1.setOnClickListener {
            val animation = ScaleAnimation(
                    0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .50f,
                    Animation.RELATIVE_TO_SELF, .50f
            )
            animation.duration = 500
            animation.interpolator = OvershootInterpolator()
            trackTitle.startAnimation(animation)

            previousTrack()
        }

        //autoplay
        sound!!.setOnCompletionListener {
            val animation = ScaleAnimation(
                    0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .50f,
                    Animation.RELATIVE_TO_SELF, .50f
            )
            animation.duration = 500
            animation.interpolator = OvershootInterpolator()
            trackTitle.startAnimation(animation)


            // Completion goes through autoPlay rather than nextTrack, since a finished player
            // needs no stop before reset.
            autoPlay()
        }

        // The maximum is in milliseconds, so progress values and seekTo positions share one unit.
        seekBar.max = totalTime
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags seek; the handler's once-a-second progress updates also arrive
                // here and must not move the player.
                if (fromUser) {
                    sound!!.seekTo(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        MobileAds.initialize(this)
        // The native ad template is made visible and filled only after an ad has loaded.
        val adLoader = AdLoader.Builder(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd { unifiedNativeAd ->

                    val styles = NativeTemplateStyle.Builder().build()
                    val template: TemplateView = findViewById(R.id.my_template)
                    template.visibility = View.VISIBLE
                    template.setStyles(styles)
                    template.setNativeAd(unifiedNativeAd)

                }


                .build()

        adLoader.loadAd(AdRequest.Builder().build())

        // Polls once a second for as long as sound is non-null; onDestroy setting sound to null is
        // what ends the loop. Each position goes through handler so the views are only touched on
        // the main thread.
        Thread {
            while (sound != null) {
                try {
                    val msg = Message()
                    msg.what = sound!!.currentPosition
                    handler.sendMessage(msg)
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                }

            }
        }.start()
    }

    fun createTimeLabel(time: Int): String {
        var timeLabel = ""
        // Integer division drops fractions: 125000 ms gives min 2 and sec 5, and the zero pad
        // makes "2:05".
        val min = time / 1000 / 60
        val sec = time / 1000 % 60

        timeLabel = "$min:"
        if (sec < 10) timeLabel += "0"
        timeLabel += sec

        return timeLabel
    }

    /**
     * playing is true while the track plays. Each call flips between pause and start and swaps the
     * button icon to match.
     */
    fun play(view: View) {
        playing = sound!!.isPlaying
        if (playing) {
            sound!!.pause()
            btn_play1.setBackgroundResource(R.drawable.ic_player)
        } else {
            sound!!.start()
            btn_play1.setBackgroundResource(R.drawable.ic_pause)

        }
        // After the flip, playing matches the player's new state.
        playing = !playing
    }

    fun nextTrack() {
        // Stops the current track before the reset below reloads the same player object.
        sound!!.stop()
        totalTime = 0

        try {
            // Stepping past the last entry makes the titles or tracks lookup throw, and the catch
            // block restarts at index 0. Example: on the last track, ++index points one past the
            // end and playback wraps to the first track.
            ++index
            trackTitle.text = titles!![index]
            var afd = resources.openRawResourceFd(tracks[index])
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            // reset puts the player back in its idle state, which setDataSource requires; prepare
            // must then complete before start.
            sound!!.reset()
            sound!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            sound!!.prepare()
            sound!!.start()
            // Read again after prepare so totalTime and the seek bar maximum match the newly
            // loaded track.
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            btn_play1.setBackgroundResource(R.drawable.ic_pause)
            // The descriptor is closed once the player has been given it and prepared.
            afd.close()


        } catch (e: Exception) {
            // Wrap branch: the same load sequence, for the first track.
            index = 0
            trackTitle.text = titles!![index]
            var afd = resources.openRawResourceFd(tracks[index])
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            sound!!.reset()
            sound!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            sound!!.prepare()
            sound!!.start()
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            btn_play1.setBackgroundResource(R.drawable.ic_pause)
            afd.close()
        }

    }

    //auto play
    private fun autoPlay() {

        // No stop here: this runs from the completion listener, when playback has already ended.
        totalTime = 0

        try {
            // Same wrap rule as nextTrack: running off the end falls into the catch and restarts
            // at index 0.
            ++index
            trackTitle.text = titles!![index]
            var afd = resources.openRawResourceFd(tracks[index])
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            sound!!.reset()
            sound!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            sound!!.prepare()
            sound!!.start()
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            btn_play1.setBackgroundResource(R.drawable.ic_pause)
            afd.close()


        } catch (e: Exception) {
            index = 0
            trackTitle.text = titles!![index]
            var afd = resources.openRawResourceFd(tracks[index])
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            sound!!.reset()
            sound!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            sound!!.prepare()
            sound!!.start()
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            btn_play1.setBackgroundResource(R.drawable.ic_pause)
            afd.close()
        }

    }


    fun previousTrack() {
        sound!!.stop()
        totalTime = 0

        try {

            // From index 0 this becomes -1, the lookup throws, and the catch jumps to the last
            // track.
            index--
            trackTitle.text = titles!![index]

            var afd = resources.openRawResourceFd(tracks[index])
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            sound!!.reset()
            sound!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            sound!!.prepare()
            sound!!.start()
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            btn_play1.setBackgroundResource(R.drawable.ic_pause)
            afd.close()


        } catch (e: Exception) {
            // tracks.size - 1 is the last track, so titles needs an entry at that same index.
            index = tracks.size - 1
            trackTitle.text = titles!![index]

            var afd = resources.openRawResourceFd(tracks[index])
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            sound!!.reset()
            sound!!.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            sound!!.prepare()
            sound!!.start()
            totalTime = sound!!.duration
            seekBar.max = sound!!.duration
            btn_play1.setBackgroundResource(R.drawable.ic_pause)
            afd.close()
        }
    }

    /**
     * A transient loss pauses playback. Ducking drops the volume to 0.1, and regaining focus
     * restores it. A full loss stops and releases the player.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Regaining focus restores full volume but does not restart playback that a transient
            // loss paused.
            AudioManager.AUDIOFOCUS_GAIN -> if (sound != null) {
                sound!!.setVolume(1.0f, 1.0f)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {

                if (sound!!.isPlaying) {
                    sound!!.stop()
                }
                sound!!.release()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> if (sound!!.isPlaying) {
                sound!!.pause()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> if (sound!!.isPlaying) {
                sound!!.setVolume(0.1f, 0.1f)
            }
        }
    }

    private fun requestAudioFocus(): Boolean {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Asks for long-term focus on the music stream with this activity as the listener, and
        // returns true only when the request is granted.
        val result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun removeAudioFocus(): Boolean {
        // Gives up focus for the same listener that requestAudioFocus registered, so it relies on
        // that call having set audioManager.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this)
    }

    override fun onBackPressed() {
        // Stops playback if it is running, then closes the screen; both branches end in finish.
        if (sound!!.isPlaying) {
            sound!!.stop()
            finish()
        } else
            finish()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Focus is released first, before the player is stopped and released below.
        removeAudioFocus()
        if (sound!!.isPlaying) {
            sound!!.stop()
            finish()
        } else
            finish()
        // Null first ends the polling thread's loop, then the player's resources are freed.
        val player = sound!!
        sound = null
        player.release()
    }

    fun back_activity(view: View) {
        // Same stop-then-finish behaviour as onBackPressed, but it takes a View, the signature a
        // click callback needs.
        if (sound!!.isPlaying) {
            sound!!.stop()
            finish()
        } else
            finish()

    }

}
