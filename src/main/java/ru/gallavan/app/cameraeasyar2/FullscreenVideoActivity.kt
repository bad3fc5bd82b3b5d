/*
 * Plays one video full screen inside the container ggg and keeps the video's aspect ratio by
 * letterboxing it. It also runs a small player controller made of a play toggle, a seek bar and
 * time labels. The intent supplies the path, the start position and a fallback aspect ratio. When
 * the VideoView's player is prepared, the activity sizes the view, seeks to the start position and
 * passes the MediaPlayer to configureMediaPlayer, which wires the listeners and starts timerPulse.
 * timerPulse runs once per display frame. It keeps the toggle, seek bar and labels in step with
 * the player and calls liveTimePulse, which fades the controller out 3 seconds after the last
 * touch or control change. onPause halts the loop, onResume restarts it and reloads the URI, and
 * onDestroy releases the player.
 */
package ru.gallavan.app.cameraeasyar2

import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Choreographer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

import kotlin.math.max

import ru.gallavan.app.KEY_PATH
import ru.gallavan.app.KEY_POSITION
import ru.gallavan.app.KEY_SIZE
import ru.gallavan.app.msToText

class FullscreenVideoActivity : AppCompatActivity() {

    companion object {
        val TAG = "CameraAR-fva"
    }

    /**
     * Fallback aspect ratio taken from KEY_SIZE. Only the ratio mSize[0] / mSize[1] is ever used,
     * so 16x9 and 1.6x0.9 behave the same. The default is square.
     */
    var mSize: FloatArray = floatArrayOf(1f, 1f)
    /**
     * Last resolved video size. The prepared listener sets it, and each configuration change
     * rewrites it with the same fallback rules.
     */
    var videoWidth: Int = 0
    var videoHeight: Int = 0

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.w(TAG, "activity onConfigurationChanged(${videoWidth}x${videoHeight})")
        var sW = videoWidth.toFloat()
        var sH = videoHeight.toFloat()
        var sWf = findViewById<FrameLayout>(R.id.ggg).width.toFloat()
        var sHf = findViewById<FrameLayout>(R.id.ggg).height.toFloat()
        // If the container's longer side disagrees with the new orientation, width and height are
        // swapped before sizing. For example, a 1080x1920 container in landscape is treated as
        // 1920x1080.
        if (sHf > sWf && newConfig.orientation == ORIENTATION_LANDSCAPE ||
            sHf < sWf && newConfig.orientation == ORIENTATION_PORTRAIT) {
            // Kotlin swap: also() returns the old sHf, and its lambda first sets sHf to the old
            // sWf.
            sWf = sHf.also { sHf = sWf }
        }

        var k2 = sWf / sHf
        // k1 is height/width of the video, and max() guards against a zero width. If the height is
        // more than 8 times the width, the width is rebuilt from mSize. For example, a 10x1080
        // video with mSize 16:9 becomes 1920x1080.
        val k1 = (sH / max(sW, 1f))
        // Unknown or degenerate video size: derive it from the requested aspect ratio
        if (k1 > 8 && sH > 0) {
            sW = mSize[0] / mSize[1] * sH
        } else {
            // With no height, the height is derived from the width. With neither, the longer side
            // of mSize becomes 1024: mSize 4:3 gives 1024x768, and 9:16 gives 576x1024.
            if (sH <= 0) {
                if (sW > 0) {
                    sH = sW / (mSize[0] / mSize[1])
                } else {
                    if (mSize[0] > mSize[1]) {
                        sW = 1024f
                        sH = sW / (mSize[0] / mSize[1])
                    } else {
                        sH = 1024f
                        sW = mSize[0] / mSize[1] * sH
                    }
                }
            } else if (sW <= 0) {
                sW = mSize[0] / mSize[1] * sH
            }
        }
        videoWidth = sW.toInt()
        videoHeight = sH.toInt()

        // A video wider than the container fills the width and gets height = width / ratio.
        // Example: a 1080x1920 container (k2 0.5625) with 1920x1080 video gives height 1080 /
        // 1.777 ≈ 607. Otherwise it fills the height and gets width = height × ratio.
        // Gravity.CENTER leaves equal bars on both sides.
        if (k2 < sW / sH) {
            // Scale is reset to 1 so that only the layout params decide the view size.
            findViewById<FullscreenVideoView>(R.id.videoView).scaleY = 1.0f
            findViewById<FullscreenVideoView>(R.id.videoView).scaleX = 1.0f
            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (sWf / (sW / sH)).toInt(),
                Gravity.CENTER
            )
            findViewById<FullscreenVideoView>(R.id.videoView).layoutParams = lp

        } else {
            findViewById<FullscreenVideoView>(R.id.videoView).scaleX = 1.0f
            findViewById<FullscreenVideoView>(R.id.videoView).scaleY = 1.0f
            val lp = FrameLayout.LayoutParams(
                (sHf * (sW / sH)).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
            findViewById<FullscreenVideoView>(R.id.videoView).layoutParams = lp
        }
        Log.w(TAG, "activity onConfigurationChanged(${videoWidth}x${videoHeight}) complete " +
                "(videoView.layoutParams: " +
                "${findViewById<FullscreenVideoView>(R.id.videoView).layoutParams.width}x" +
                "${findViewById<FullscreenVideoView>(R.id.videoView).layoutParams.height})")
    }

    /**
     * Player handed over by the prepared listener. It is null before preparation and after
     * release, and timerPulse stops while it is null.
     */
    var mediaPlayer: MediaPlayer? = null
    private var mPlayButton: ToggleButton? = null

    /**
     * If any controller view is missing, this returns before storing mp, so timerPulse never
     * starts and the controls stay unwired.
     */
    fun configureMediaPlayer(mp: MediaPlayer) {
        val tvDuration = findViewById<TextView>(R.id.vpTextDuration) ?: return
        val tvTime = findViewById<TextView>(R.id.vpTextTime) ?: return
        val seekBar = findViewById<SeekBar>(R.id.vpSeekBar) ?: return
        val playButton = findViewById<ToggleButton>(R.id.vpPlayButton) ?: return
        mPlayButton = playButton

        this.mediaPlayer = mp
        playButton.isChecked = mp.isPlaying

        // On completion the player rewinds to the start and the toggle shows paused, ready to play
        // again.
        mp.setOnCompletionListener {
            playButton.isChecked = false
            it.seekTo(0)
        }

        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mp.setOnErrorListener { mp, what, extra ->
            playButton.isChecked = false
            return@setOnErrorListener true
        }

        // When timerPulse sets the toggle to match the player, it raises
        // skipListenerBehaviourPlayIsChecked first. That one change is then consumed here without
        // calling start or pause, and without resetting the hide timer.
        playButton.setOnCheckedChangeListener { buttonView, isChecked ->
            if (skipListenerBehaviourPlayIsChecked) {
                skipListenerBehaviourPlayIsChecked = false
                return@setOnCheckedChangeListener
            }
            try {
                if (isChecked)
                    mp.start()
                else
                    if (mp.isPlaying) mp.pause()
            } catch (e: Exception) {
                Log.w(TAG, "playButton.setOnCheckedChangeListener error: $e")
            }
            // Every user toggle restarts the 3-second countdown before the controller hides.
            invalidateLiveTime()
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Seeks happen only while the user is dragging. Progress changes from any other
                // source are ignored here.
                if (!startDragSeekBar) return
                val duration :Int
                try {
                    duration = mp.duration
                } catch (e: Exception) {
                    Log.w(TAG, "seekBar.onProgressChanged error: $e")
                    return
                }
                // Progress is treated as a percentage of duration. For example, duration 60000 ms
                // at progress 25 seeks to 15000 ms.
                val position = duration.toDouble() * (progress.toDouble() / 100)
                try {
                    // The long overload with SEEK_CLOSEST needs API 26. Older devices use the int
                    // overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mp.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
                    } else {
                        mp.seekTo(position.toInt())
                    }
                    invalidateLiveTime()
                } catch (e: Exception) {
                    Log.w(TAG, "seekBar.onProgressChanged error: $e")
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                startDragSeekBar = true
                invalidateLiveTime()
            }
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                startDragSeekBar = false
                invalidateLiveTime()
            }
        })
        // Starts the per-frame loop for this player.
        timerPulse(tvTime, tvDuration, seekBar)
    }

    /**
     * Fades the controller to alpha 0 over 300 ms, then makes it INVISIBLE. The call is skipped if
     * the controller is already not visible, unless force is set.
     */
    private fun hideVideoController(cv: ViewGroup?, force: Boolean=false) {
        val controller = cv ?: findViewById<ViewGroup>(R.id.videoPLayerController) ?: return
        if (controller.visibility != View.VISIBLE && !force) return
        controller.clearAnimation()
        controller.animate().apply {
            duration = 300
            alpha(0.0f)
            withEndAction { controller.visibility = View.INVISIBLE }
        }
    }

    /**
     * Also resets invalidatedTime. The controller is made VISIBLE before the alpha animation
     * starts so the fade-in can be seen.
     */
    private fun showVideoController(cv: ViewGroup?, force: Boolean=false) {
        val controller = cv ?: findViewById<ViewGroup>(R.id.videoPLayerController) ?: return
        if (controller.visibility == View.VISIBLE && !force) return
        invalidatedTime = System.currentTimeMillis()
        controller.clearAnimation()
        controller.visibility = View.VISIBLE
        controller.animate().apply {
            duration = 300
            alpha(1.0f)
        }
    }

    /**
     * Set by touches and control changes, then consumed by the next liveTimePulse so the timestamp
     * is taken on a frame.
     */
    var needInvalidate: Boolean = false
    val maxLiveTime: Long = 3000L
    /**
     * Milliseconds since the last invalidation. The controller hides only on the frame where this
     * crosses maxLiveTime from below, so hiding happens once per idle period.
     */
    var liveTime: Long = maxLiveTime
    var invalidatedTime = System.currentTimeMillis()
    fun invalidateLiveTime() { needInvalidate = true }
    fun liveTimePulse() {
        val lastLiveTime = liveTime
        val now = System.currentTimeMillis()
        if (needInvalidate) {
            needInvalidate = false
            invalidatedTime = now
        }
        // A liveTime of 0 normally means an invalidation was consumed on this very frame, which is
        // what brings the controller back.
        liveTime = now - invalidatedTime
        if (lastLiveTime < maxLiveTime && liveTime >= maxLiveTime) {
            hideVideoController(null)
        } else {
            if (liveTime == 0L) showVideoController(null)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features have to be requested before setContentView, which is why these calls
        // come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_video_fullscreen)

        // Without a path the activity keeps its empty layout, and no player or loop is set up.
        val path = intent.getStringExtra(KEY_PATH) ?: return
        val srcPos = intent.getIntExtra(KEY_POSITION, 0)
        val mSize = intent.getFloatArrayExtra(KEY_SIZE) ?: floatArrayOf(1f, 1f)
        this.mSize = mSize

        findViewById<FullscreenVideoView>(R.id.videoView).setVideoURI(Uri.parse(path))
        findViewById<FullscreenVideoView>(R.id.videoView).requestFocus(0)

        // Applies the same sizing rules as onConfigurationChanged, using the player's reported
        // size and the container's current size. Unlike the configuration path, it does not swap
        // for orientation.
        findViewById<FullscreenVideoView>(R.id.videoView).setOnPreparedListener {
            Log.w(TAG, "videoView OnPreparedListener(${it.videoWidth}x${it.videoHeight}) " +
                    "view.size: (${findViewById<FrameLayout>(R.id.ggg).width}x" +
                    "${findViewById<FrameLayout>(R.id.ggg).height})")
            // Scaling mode scale-to-fit, so frames fill whatever box the layout params give the
            // view.
            it.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            videoWidth = it.videoWidth
            videoHeight = it.videoHeight
            var sW = it.videoWidth.toFloat()
            var sH = it.videoHeight.toFloat()
            val sWf = findViewById<FrameLayout>(R.id.ggg).width.toFloat()
            val sHf = findViewById<FrameLayout>(R.id.ggg).height.toFloat()
            Log.w(TAG, "videoView OnPreparedListener(${it.videoWidth}x${it.videoHeight}) " +
                    "view.size: (${findViewById<FrameLayout>(R.id.ggg).width}x" +
                    "${findViewById<FrameLayout>(R.id.ggg).height})")
            val k2 = sWf / sHf
            val k1 = sH / max(sW, 1f)
            // Unknown or degenerate video size: derive it from the requested aspect ratio
            if (k1 > 8 && sH > 0) {
                sW = mSize[0] / mSize[1] * sH
            } else {
                if (sH <= 0) {
                    if (sW > 0) {
                        sH = sW / (mSize[0] / mSize[1])
                    } else {
                        if (mSize[0] > mSize[1]) {
                            sW = 1024f
                            sH = sW / (mSize[0] / mSize[1])
                        } else {
                            sH = 1024f
                            sW = mSize[0] / mSize[1] * sH
                        }
                    }
                } else if (sW <= 0) {
                    sW = mSize[0] / mSize[1] * sH
                }
            }
            videoWidth = sW.toInt()
            videoHeight = sH.toInt()
            if (k2 < sW / sH) {
                Log.w(TAG, "videoView OnPreparedListener(${it.videoWidth}x${it.videoHeight}) " +
                        "view.size: (${findViewById<FrameLayout>(R.id.ggg).width}x" +
                        "${findViewById<FrameLayout>(R.id.ggg).height}) Видео - толстое " +
                        "k1 > k2 (${sW / sH} > $k2)")
                findViewById<FullscreenVideoView>(R.id.videoView).scaleY = 1.0f
                findViewById<FullscreenVideoView>(R.id.videoView).scaleX = 1.0f
                val lp = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (sWf / (sW / sH)).toInt(),
                    Gravity.CENTER
                )
                Log.w(TAG, "videoView OnPreparedListener(${it.videoWidth}x${it.videoHeight}) " +
                        "view.size: (${findViewById<FrameLayout>(R.id.ggg).width}x" +
                        "${findViewById<FrameLayout>(R.id.ggg).height}) Видео - толстое " +
                        "k1 > k2 (${sW / sH} > $k2)\n " +
                        "result LayoutParams{width: MATCH_PARENT, height: ${(sHf * k2 / (sW / sH)).toInt()} " +
                        "((sH * k2 / k1).toInt() -> sH: $sHf, k2: $k2, k1 ${sW / sH}) }")
                findViewById<FullscreenVideoView>(R.id.videoView).layoutParams = lp
            } else {
                Log.w(TAG, "videoView OnPreparedListener(${it.videoWidth}x${it.videoHeight}) " +
                        "view.size: (${findViewById<FrameLayout>(R.id.ggg).width}x" +
                        "${findViewById<FrameLayout>(R.id.ggg).height}) Видео - узкое " +
                        "k1 <= k2 (${sW / sH} <= $k2)")
                findViewById<FullscreenVideoView>(R.id.videoView).scaleX = 1.0f
                findViewById<FullscreenVideoView>(R.id.videoView).scaleY = 1.0f
                val lp = FrameLayout.LayoutParams(
                    (sHf * (sW / sH)).toInt(),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
                Log.w(TAG, "videoView OnPreparedListener(${it.videoWidth}x${it.videoHeight}) " +
                        "view.size: (${findViewById<FrameLayout>(R.id.ggg).width}x" +
                        "${findViewById<FrameLayout>(R.id.ggg).height}) Видео - узкое " +
                        "k1 <= k2 (${sW / sH} <= $k2)\n " +
                        "result LayoutParams{width: ${(sHf * k2 / (sW / sH)).toInt()} " +
                        "((sH * k2 / k1).toInt() -> sH: $sHf, k2: $k2, k1 ${sW / sH}), height: MATCH_PARENT}")
                findViewById<FullscreenVideoView>(R.id.videoView).layoutParams = lp
            }

            // Resumes from the position passed in the intent, in milliseconds. Default is 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.seekTo(srcPos.toLong(), MediaPlayer.SEEK_CLOSEST)
            } else {
                it.seekTo(srcPos)
            }

            configureMediaPlayer(it)
            Log.w(TAG, "videoView OnPreparedListener(${it.videoWidth}x${it.videoHeight}) " +
                    "complete (videoView.layoutParams: " +
                    "${findViewById<FullscreenVideoView>(R.id.videoView).layoutParams.width}x" +
                    "${findViewById<FullscreenVideoView>(R.id.videoView).layoutParams.height})")
        }
        // Consumes every touch and only resets the hide timer. The controller is actually shown on
        // the next pulse.
        findViewById<FullscreenVideoView>(R.id.videoView).setOnTouchListener { v, event ->
            invalidateLiveTime()
            true
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Releases the player and ends the frame loop.
        release()
    }
    var stopPulse = false
    override fun onPause() {
        super.onPause()
        // The next scheduled frame callback sees this flag and returns without rescheduling, which
        // ends the loop.
        stopPulse = true
    }
    override fun onResume() {
        super.onResume()
        // Restarts the loop only after a pause. On first launch it starts from
        // configureMediaPlayer.
        if (stopPulse) {
            stopPulse = false
            val tvTime = findViewById<TextView>(R.id.vpTextTime) ?: return
            val tvDuration = findViewById<TextView>(R.id.vpTextDuration) ?: return
            val seekBar = findViewById<SeekBar>(R.id.vpSeekBar) ?: return
            timerPulse(tvTime, tvDuration, seekBar)
        }

        // Runs on every resume, including the first one after onCreate. It sets the URI again and
        // calls start.
        val path = intent.getStringExtra(KEY_PATH) ?: return
        findViewById<FullscreenVideoView>(R.id.videoView).setVideoURI(Uri.parse(path))
        findViewById<FullscreenVideoView>(R.id.videoView).start()
    }

    /**
     * Clears the player reference, stops the loop and drops any drag state, so later callbacks
     * find nothing to drive.
     */
    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        stopPulse = true
        startDragSeekBar = false
    }
    var startDragSeekBar = false
    /**
     * One-shot flag that lets timerPulse change the toggle without triggering playback changes.
     */
    private var skipListenerBehaviourPlayIsChecked = false
    /**
     * Reschedules itself on every display frame through Choreographer. The loop ends once
     * stopPulse is set or mediaPlayer is null.
     */
    fun timerPulse(timeText: TextView, durationText: TextView, seekBar: SeekBar) {
        if (stopPulse) return
        val mp = mediaPlayer ?: return
        val duration: Int
        val time: Int
        // Reading the position or duration can throw in some player states. The loop then ends
        // without rescheduling.
        try {
            time = mp.currentPosition
            duration = mp.duration
        } catch (e: Exception) {
            Log.w(TAG, "timerPulse () ${e.localizedMessage}")
            return
        }
        // Keeps the toggle matching the real play state, for example after completion or an error.
        // The skip flag is raised before each programmatic change.
        if (!mp.isPlaying && (mPlayButton?.isChecked == true)) {
            skipListenerBehaviourPlayIsChecked = true
            mPlayButton?.isChecked = false
        } else if (mp.isPlaying && (mPlayButton?.isChecked == false)) {
            skipListenerBehaviourPlayIsChecked = true
            mPlayButton?.isChecked = true
        }
        if (!startDragSeekBar) {
            // Progress is left alone while dragging so it doesn't fight the user's thumb. For
            // example, position 15000 of 60000 gives 25.
            seekBar.progress = ((time.toFloat() * 100) / duration.toFloat()).toInt()
        }
        // Text is compared before being set, so the labels are not reassigned on every frame.
        if (timeText.text != time.msToText()) timeText.text = time.msToText()
        if (durationText.text != duration.msToText()) durationText.text = duration.msToText()
        liveTimePulse()
        // Posts the next pulse to the Choreographer, so the method runs again on the next display
        // frame.
        findViewById<VideoView>(R.id.videoView).apply {
            Choreographer.getInstance().postFrameCallback {
                timerPulse(timeText, durationText, seekBar)
            }
        }
    }
}
