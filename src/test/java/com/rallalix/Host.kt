package com.rallalix

import android.content.Intent
import android.os.Looper.getMainLooper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/**
 * The host's part, as a phone would do it: ShadowMediaPlayer plays nothing, so each raw track gets
 * a MediaInfo with its length (the placeholder WAVs hold 8000 bytes a second after a 44-byte
 * header), under both names a track is opened by. Then Main2Activity starts with "id".
 */
fun startPlayer(id: Int): ActivityController<Main2Activity> {
    val resources = RuntimeEnvironment.getApplication().resources
    DataSource.setFileDescriptorTransform { _, offset -> "raw@$offset" }
    for (field in R.raw::class.java.fields) {
        val track = field.getInt(null)
        resources.openRawResourceFd(track).use {
            val info = ShadowMediaPlayer.MediaInfo(((it.length - 44) / 8).toInt(), 0)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.rallalix/$track"), info)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.fileDescriptor, it.startOffset, it.length), info)
        }
    }
    return Robolectric.buildActivity(Main2Activity::class.java, Intent().putExtra("id", id)).setup()
}

/** Moves the screen's clock on, then waits for the once-a-second poll to post the position. */
fun runFor(millis: Long) {
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis))
    Thread.sleep(1500)
    shadowOf(getMainLooper()).idle()
}
