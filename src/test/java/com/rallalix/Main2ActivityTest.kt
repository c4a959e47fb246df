/*
 * Exercises Main2Activity under Robolectric. Each test opens a screen through startPlayer, which
 * gives every raw track a length, and then drives it by clicking buttons, calling the seek bar or
 * audio focus listener directly, or moving the main looper's clock. The track and icon helpers
 * read the title, the seek bar max, the playing state and the play button's drawable, so most
 * checks compare a single Triple.
 */
package com.rallalix

import android.content.Context
import android.media.AudioManager
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Main2ActivityTest {
    /**
     * Returns the activity after setup, with playback already started.
     */
    private fun open(id: Int) = startPlayer(id).get()

    /** The title, the track's length in ms and whether it plays; the track at index i is i + 3 seconds long. */
    private fun Main2Activity.track() = Triple(trackTitle.text.toString(), seekBar.max, sound!!.isPlaying)

    /**
     * Compares by the drawable resource the background was built from, so it works on resource ids
     * rather than on bitmaps.
     */
    private fun Main2Activity.icon() = shadowOf(btn_play1.background).createdFromResId

    @Test
    fun opensOnTheTrackOfTheIdExtra() {
        val screen = open(2)
        // Index 2 gives 2 + 3 = 5 seconds, so both the seek bar max and the player's duration are
        // 5000.
        assertEquals(Triple("Track a3", 5000, true), screen.track())
        assertEquals(5000, screen.sound!!.duration)
        assertSame(screen.customFont, screen.trackTitle.typeface)
    }

    @Test
    fun nextPlaysTheFollowingTrackAndWrapsPastTheLast() {
        val screen = open(0)
        screen.btn_next1.performClick()
        assertEquals(Triple("Track a2", 4000, true), screen.track())
        assertNotNull(screen.trackTitle.animation)

        // Index 15 is the last track, so next wraps around to index 0, which is 3000 ms long.
        val last = open(15)
        last.btn_next1.performClick()
        assertEquals(Triple("Track a1", 3000, true), last.track())
    }

    @Test
    fun previousPlaysTheTrackBeforeAndWrapsBeforeTheFirst() {
        val screen = open(5)
        screen.btn_before1.performClick()
        assertEquals(Triple("Track a5", 7000, true), screen.track())

        val first = open(0)
        first.btn_before1.performClick()
        assertEquals(Triple("Track a17", 18000, true), first.track())
    }

    @Test
    fun playButtonPausesAndResumes() {
        val screen = open(0)
        screen.btn_play1.performClick()
        assertFalse(screen.sound!!.isPlaying)
        assertEquals(R.drawable.ic_player, screen.icon())
        screen.btn_play1.performClick()
        assertTrue(screen.sound!!.isPlaying)
        assertEquals(R.drawable.ic_pause, screen.icon())

        // Pausing, then pressing next, then pressing play must pause, so next has to resume
        // playback and set the icon back to pause.
        screen.btn_play1.performClick()
        screen.btn_next1.performClick()
        screen.btn_play1.performClick()
        assertFalse(screen.sound!!.isPlaying)
        assertEquals(R.drawable.ic_player, screen.icon())
    }

    @Test
    fun finishedTrackStartsTheNextAndTheLastStartsTheFirst() {
        val screen = open(0)
        // 3100 ms is just past index 0's 3000 ms, which is enough for the completion to start
        // index 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100))
        assertEquals(Triple("Track a2", 4000, true), screen.track())

        val last = open(15)
        // 18100 ms is just past the last track's 18000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(18100))
        assertEquals(Triple("Track a1", 3000, true), last.track())
    }

    @Test
    fun draggingTheSeekBarSeeksButProgressSetByCodeDoesNot() {
        val screen = open(4)
        // fromUser true stands for a drag, so the player seeks to 2500.
        shadowOf(screen.seekBar).onSeekBarChangeListener.onProgressChanged(screen.seekBar, 2500, true)
        shadowOf(getMainLooper()).idle()
        assertEquals(2500, screen.sound!!.currentPosition)
        // Setting progress from code reaches the listener with fromUser false, so the position
        // stays at 2500.
        screen.seekBar.progress = 4000
        assertEquals(2500, screen.sound!!.currentPosition)
    }

    @Test
    fun labelsShowElapsedAndRemainingTime() {
        val screen = open(1)
        // Index 1 is 4000 ms long. After 1500 ms, the labels show whole seconds: 0:01 elapsed and
        // 2500 ms remaining as -0:02.
        runFor(1500)
        assertEquals("0:01", screen.elapsedLabel.text.toString())
        assertEquals("-0:02", screen.remainingLabel.text.toString())
        assertTrue(screen.seekBar.progress >= 1500)
        assertEquals("1:05", screen.createTimeLabel(65000))
        // 600000 ms shows as 10:00, because minutes are not rolled into hours.
        assertEquals("10:00", screen.createTimeLabel(600000))
    }

    @Test
    fun audioFocusChangesPauseDuckRestoreAndRelease() {
        val screen = open(0)
        val audio = shadowOf(screen.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val focus = audio.lastAudioFocusRequest.listener
        assertSame(screen, focus)
        val player = shadowOf(screen.sound)
        // Ducking lowers the volume to 0.1, gaining focus restores 1.0, a transient loss pauses,
        // and a full loss releases the player.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.1f, player.leftVolume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1.0f, player.leftVolume)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(State.PAUSED, player.state)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(State.END, player.state)
    }

    @Test
    fun leavingTheScreenStopsPlayback() {
        val byButton = open(0)
        (byButton.trackTitle.parent as ViewGroup).getChildAt(0).performClick()
        val bySystemBack = open(0)
        bySystemBack.onBackPressed()
        for (screen in listOf(byButton, bySystemBack)) {
            assertEquals(State.STOPPED, shadowOf(screen.sound).state)
            assertTrue(screen.isFinishing)
        }

        // Threads are recorded before the screen starts, so the difference afterwards is the
        // threads the screen started.
        val running = Thread.getAllStackTraces().keys
        val destroyed = startPlayer(0)
        val polling = Thread.getAllStackTraces().keys - running
        val screen = destroyed.get()
        val player = shadowOf(screen.sound)
        destroyed.pause().stop().destroy()
        assertEquals(State.END, player.state)
        for (thread in polling) thread.join(2000)
        // Exactly one new thread is expected, and it must end within 2 seconds of destroy.
        assertEquals(listOf(false), polling.map { it.isAlive })
        val audio = shadowOf(screen.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        assertSame(screen, audio.lastAbandonedAudioFocusListener)
    }

    @Test
    fun loadedAdShowsTheTemplate() {
        // The ad loader hands its ad to the listener synchronously, so the template is already
        // visible after setup.
        assertEquals(View.VISIBLE, open(0).findViewById<View>(R.id.my_template).visibility)
    }
}
