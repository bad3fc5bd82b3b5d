/*
 * Tests FullscreenVideoActivity on Robolectric's paused Choreographer, moving the clock in 16 ms
 * frames. launch registers a 60,000 ms clip and opens the activity at 15,000 ms. prepare then
 * gives the VideoView a 640×480 player and returns the view's size. The tests read player
 * position, SeekBar progress, the play button and time texts, and controller visibility, after
 * clicks, touches, rotation, and when no path is given.
 */
package ru.gallavan.app.cameraeasyar2

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.setField
import ru.gallavan.app.KEY_PATH
import ru.gallavan.app.KEY_POSITION
import ru.gallavan.app.KEY_SIZE

/** Instrumented: the activity's System.currentTimeMillis then follows Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["ru.gallavan.app.cameraeasyar2"])
class FullscreenVideoActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: FullscreenVideoActivity
    private lateinit var mp: MediaPlayer

    /** Runs ms, a frame at a time: a paused Choreographer's frames follow the clock. */
    private fun frames(ms: Int) = repeat(ms / 16) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Opens an empty file as a 1-minute clip at 0:15 (KEY_SIZE is for videos with no size). */
    private fun launch(path: Boolean = true) = Intent().let {
        // While paused, frames and animations move only when the test idles the looper for a set
        // time.
        ShadowChoreographer.setPaused(true)
        val uri = Uri.fromFile(tmp.newFile())
        // MediaInfo(60000, 0): 60,000 ms long and prepared with no delay, for the data source of
        // the empty temp file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60000, 0))
        if (path) it.putExtra(KEY_PATH, "$uri").putExtra(KEY_POSITION, 15000).putExtra(KEY_SIZE, floatArrayOf(16f, 9f))
        // let returns the controller, which the rotation test needs for configurationChange.
        Robolectric.buildActivity(FullscreenVideoActivity::class.java, it).setup().also { a = it.get() }
    }

    /** Gives the VideoView the prepared 640x480 player that Robolectric's VideoView doesn't make. */
    private fun prepare(): List<Int> {
        frames(100)
        val view = v<FullscreenVideoView>(R.id.videoView)
        // The player's data source is the URI that the activity gave the VideoView.
        mp = MediaPlayer().apply { setDataSource(app, Uri.parse(shadowOf(view).videoURIString)); prepare() }
        setField(shadowOf(mp), "videoWidth", 640)
        setField(shadowOf(mp), "videoHeight", 480)
        // Calling the stored listener by hand runs the activity's on-prepared handling, which
        // sizes the view and seeks to the start position.
        shadowOf(view).onPreparedListener.onPrepared(mp)
        frames(100)
        return listOf(view.width, view.height)
    }

    private fun <T : View> v(id: Int): T = a.requireViewById(id)
    private fun texts() = listOf(R.id.vpPlayButton, R.id.vpTextTime, R.id.vpTextDuration).joinToString(" ") { v<TextView>(it).text }
    /**
     * A single-pointer event at (x, 5) with zero down and event times.
     */
    private fun touch(view: View, x: Float, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5f, 0))

    @Test
    fun videoTakesItsRatioAndStartPositionAlsoAfterRotation() {
        val controller = launch()
        // A 4:3 video in portrait comes out 320×240. In landscape, 320 high gives 320 × 4 / 3 =
        // 426.67, truncated to 426.
        assertEquals(listOf(320, 240), prepare())
        assertEquals("15000 Play 00:15 01:00", "${mp.currentPosition} ${texts()}")

        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(app.resources.configuration)
        frames(100)
        val view = v<FullscreenVideoView>(R.id.videoView)
        assertEquals(listOf(426, 320), listOf(view.width, view.height))
    }

    @Test
    fun playPauseAndSeekMovePlayerAndTexts() {
        launch()
        prepare()
        val seekBar = v<SeekBar>(R.id.vpSeekBar)
        v<View>(R.id.vpPlayButton).performClick()
        frames(2000)
        // After 2 s of playing from 15 s, the position is 17,000 ms. As a SeekBar percent that is
        // 17,000 / 60,000 = 28.3, shown as 28.
        assertEquals("true 28 Pause 00:17 01:00", "${mp.isPlaying} ${seekBar.progress} ${texts()}")

        v<View>(R.id.vpPlayButton).performClick()
        frames(1000)
        assertEquals("false 17000 Play 00:17 01:00", "${mp.isPlaying} ${mp.currentPosition} ${texts()}")

        // The expected position is percent × 600 ms, which is that percent of the 60,000 ms clip.
        // "00:12" means a progress of 12,000 / 600 = 20.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) touch(seekBar, seekBar.width / 4f, action)
        val percent = seekBar.progress
        frames(100)
        assertEquals("${600 * percent} Play 00:12 01:00", "${mp.currentPosition} ${texts()}")
    }

    @Test
    fun controllerHidesAfter3sAndTouchShowsIt() {
        launch()
        prepare()
        val controller = v<View>(R.id.videoPLayerController)
        // At about 2.5 s the controller is still shown, and by about 3.5 s it is hidden.
        frames(2500)
        val before = controller.visibility
        frames(1000)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(before, controller.visibility))

        touch(v(R.id.videoView), 50f, MotionEvent.ACTION_DOWN)
        frames(400)
        // A touch on the video shows the controller again, fully opaque within 400 ms.
        assertEquals(listOf(View.VISIBLE, 1f), listOf(controller.visibility, controller.alpha))
    }

    @Test
    fun withoutPathScreenStaysEmpty() {
        launch(false)
        frames(4000)
        // With no path, the view gets no URI, the button reads Play, and both time texts stay
        // empty.
        assertEquals("null Play  ", "${shadowOf(v<FullscreenVideoView>(R.id.videoView)).videoURIString} ${texts()}")
    }
}
