package com.rallalix

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, not run by the test command:
 * mvn -q test -Dtest=Start -Did=2
 * opens Main2Activity on track "id", lets it run for two seconds and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val screen = startPlayer(Integer.getInteger("id", 0)).get()
        runFor(2000)
        println("title: ${screen.trackTitle.text}")
        println("elapsed: ${screen.elapsedLabel.text}  remaining: ${screen.remainingLabel.text}  seek bar max: ${screen.seekBar.max}")
        println("ad template visible: ${screen.findViewById<View>(R.id.my_template).visibility == View.VISIBLE}")
    }
}
