/*
 * Drives a looping scan animation on a hand view and QR image views inside a ViewGroup, keeping
 * all state in the companion object. play() builds one infinite ValueAnimator whose 0..1 value
 * stands for a DURATION_SEC-second cycle, and every frame timeLine() hands that value to part1 or
 * part2. Those look up views through the ids array and set translation, scale, alpha, visibility
 * and ClipDrawable levels. Offsets and durations are given in seconds and turned into clamped 0..1
 * progress by normSecNorm. In part1 the hand's on-screen position decides how much of each QR
 * image is clipped, and physics carries its jittered position and velocity between frames.
 */
package ru.gallavan.app.cameraeasyar2.scananimation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.ClipDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import ru.gallavan.app.MyApp
import ru.gallavan.app.cameraeasyar2.CameraActivity

class ScanAnimator {

    companion object {
        val TAG = "scanim"

        /**
         * Length of one loop in seconds; the offsets and durations below are seconds within this
         * cycle, so the part2 switch at 3.5 s falls at animated value 3.5 / 4.5 ≈ 0.778.
         */
        var DURATION_SEC = 4.5

        // handle animation part 1
        var part1OffsetFade = 0.0
        var part1DurationFade = 0.2
        /**
         * Hand motion and shrinking run from 0 s to 0.3 s, while the fade-in above runs from 0 s
         * to 0.2 s.
         */
        var part1Offset = 0.0
        var part1Duration = 0.3

        // handle animation part 2
        var part2Offset = 3.5
        /**
         * The hand and small QR fade out from 3.5 s to 3.8 s; the big QR and shadow fade in from
         * 4.4 s to 4.5 s, the end of the loop.
         */
        var part2Duration = 0.3
        var part2OffsetFade = 4.4
        var part2DurationFade = 0.1

        // handle levitation 1 phase
        var levitationPositionLerp = 0.1
        /**
         * Each frame the smoothed position moves 10% of the way toward the eased target, and the
         * velocity keeps half its previous value before a random kick of up to levitationAmplitude
         * is added.
         */
        var levitationSpeedLerp = 0.5
        var levitationAmplitude = 0.1
        /**
         * Holds x, y, dx, dy of the hand from one frame to the next; part1 snaps x and y to the
         * target near the start of each loop.
         */
        var physics = doubleArrayOf(0.0, 0.0, 0.0, 0.0)

        /**
         * Entries 0 to 3 are the ids of the hand, big QR, small QR and shadow views; part1 reads
         * the first three and part2 reads all four.
         */
        var ids = intArrayOf()
        /**
         * The one shared animator; its own end or cancel listener sets this back to null.
         */
        var animator: ValueAnimator? = null
        private var pt = 0.0

        fun play(view: ViewGroup, newIds: IntArray? = null, restart: Boolean = false) {
            ids = newIds ?: ids
            // Without restart, a running animation is left alone, or resumed if it was paused; a
            // null newIds keeps the ids from the previous call.
            val isRunning = animator?.isRunning == true && restart.not()
            Log.w(TAG, "play isRunning: ${animator?.isRunning} restart: $restart" + if (isRunning) " -> earlyExit" else "")
            if (isRunning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    animator?.resume()
                return
            }

            // The old animator is cancelled before the new one is stored, so its listener's write
            // of null comes before the assignment rather than clearing the new animator.
            animator?.cancel()
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                // One 0..1 sweep per DURATION_SEC seconds, repeated until cancelled.
                duration = (DURATION_SEC * 1000).toLong()
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    val value = it.animatedValue as? Float ?: return@addUpdateListener
                    timeLine(value.toDouble(), view)
                    // When the current activity is missing or is not CameraActivity, the animator
                    // cancels itself, and the cancel listener below then nulls the shared field.
                    val current = MyApp.currentActivity?.get()?.javaClass?.name
                    val target = CameraActivity::class.java.name
                    if (target != current) {
                        Log.w(TAG, "currentActivity: $target != $current")
                        it.cancel()
                    }
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        animator = null
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        super.onAnimationCancel(animation)
                        animator = null
                    }
                })
            }
            animator?.start()
        }

        fun pause() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                animator?.pause()
        }

        /**
         * Values before part2Offset / DURATION_SEC run the hand and clipping phase; later values
         * run the fade-out and the big QR reveal.
         */
        fun timeLine(time: Double, view: ViewGroup) {
            if (time < (part2Offset / DURATION_SEC)) {
                part1(time, view)
            } else {
                part2(time, view)
            }
        }

        private fun part1(t: Double, v: ViewGroup) {
            val hand = v.findViewById<View>(ids[0]) ?: run {
                Log.w(TAG, "part1() hand (id: ${ids[0]}) not found -> early exit")
                return
            }
            val bigQR = v.findViewById<ImageView>(ids[1]) ?: run {
                Log.w(TAG, "part1() bigQR (id: ${ids[1]}) not found -> early exit")
                return
            }
            val smalQR = v.findViewById<ImageView>(ids[2]) ?: run {
                Log.w(TAG, "part1() smalQR (id: ${ids[2]}) not found -> early exit")
                return
            }
            // The eased target moves from half the container width to 0 in x and from -150 to 0 in
            // y over the part1 motion window.
            val x = handX(t, (v.width / 2).toDouble())
            val y = handY(t, -150.0)

            // At the start of a loop the smoothed position is reset to the target, so the hand
            // does not drift in from where the previous loop ended.
            if (t <= 0.01) {
                physics[0] = x
                physics[1] = y
            }

            // Position is a 10% lerp toward the target, velocity decays by half, and randomized()
            // then adds a seeded kick to both.
            physics = randomized(
                levitationPositionLerp * x + physics[0] * (1 - levitationPositionLerp),
                levitationPositionLerp * y + physics[1] * (1 - levitationPositionLerp),
                physics[2] * (1 - levitationSpeedLerp),
                physics[3] * (1 - levitationSpeedLerp),
                t,
                levitationAmplitude
            )

            // Scale eases from 0.7 + 0.6 = 1.3 at 0 s down to 0.7 at 0.3 s.
            val scalx = handScaleX(t, 0.7, 0.6)
            val scaly = handScaleX(t, 0.7, 0.6)

            hand.scaleY = scalx.toFloat()
            hand.scaleX = scaly.toFloat()
            hand.translationX = physics[0].toFloat()
            hand.translationY = physics[1].toFloat()
            hand.alpha = normSecNorm(t, part1OffsetFade, part1DurationFade).toFloat()

            val handPos = intArrayOf(0, 0)
            val bigQRPos = intArrayOf(0, 0)
            hand.getLocationOnScreen(handPos)
            bigQR.getLocationOnScreen(bigQRPos)

            // Takes the hand's screen x plus a fixed fraction of its scaled width, subtracts the
            // big QR's screen x and divides by its width. That gives where this point sits across
            // the big QR, clamped to 0..1 and inverted, so 1 means the point is still at or left
            // of the QR's left edge.
            val timing = 1 - min(1.0, max(0.0, (handPos[0] + hand.width * 0.27395833333333336 * scalx - bigQRPos[0]) / bigQR.width))

            crossDisplay(timing, bigQR, smalQR)
        }

        private fun part2(t: Double, v: ViewGroup) {
            val hand = v.findViewById<View>(ids[0]) ?: run {
                Log.w(TAG, "part2() hand (id: ${ids[0]}) not found -> early exit")
                return
            }
            val bigQR = v.findViewById<ImageView>(ids[1]) ?: run {
                Log.w(TAG, "part2() bigQR (id: ${ids[1]}) not found -> early exit")
                return
            }
            val smalQR = v.findViewById<ImageView>(ids[2]) ?: run {
                Log.w(TAG, "part2() smalQR (id: ${ids[2]}) not found -> early exit")
                return
            }
            val shadow = v.findViewById<ImageView>(ids[3]) ?: run {
                Log.w(TAG, "part2() shadow (id: ${ids[3]}) not found -> early exit")
                return
            }
            // For example, t = 0.8 is 3.6 s, giving alpha 1 - (3.6 - 3.5) / 0.3 ≈ 0.667.
            hand.alpha = (1.0 - normSecNorm(t, part2Offset, part2Duration)).toFloat()

            smalQR.alpha = hand.alpha

            val timing = normSecNorm(t, part2OffsetFade, part2DurationFade)
            bigQR.alpha = timing.toFloat()
            shadow.alpha = timing.toFloat()

            // Once the final fade starts, the big QR is shown with its clip fully open at level
            // 10000.
            if (timing > 0) {
                bigQR.visibility = View.VISIBLE
                val clipBigQR = bigQR.drawable as? ClipDrawable ?: run {
                    Log.w(TAG, "part2() bigQR.drawable as? ClipDrawable is null -> early exit")
                    return
                }
                clipBigQR.level = 10000
            }
        }


        /**
         * Sets both clips from one timing, with visual1 at level (1 - timing) * 10000 and
         * visual2's level mapped as if visual2 sat centered over visual1. Each view is hidden only
         * when its clip is fully closed.
         */
        private fun crossDisplay(timing: Double, visual1: ImageView, visual2: ImageView) {
            val clipVisual1 = visual1.drawable as? ClipDrawable ?: return
            val clipVisual2 = visual2.drawable as? ClipDrawable ?: return

            visual1.alpha = 1.0f
            visual2.alpha = 1.0f

            if (timing > 0 && visual2.visibility != View.VISIBLE) visual2.visibility = View.VISIBLE
            else if (timing == 0.0 && visual2.visibility == View.VISIBLE) visual2.visibility = View.INVISIBLE
            if (timing < 1 && visual1.visibility != View.VISIBLE) visual1.visibility = View.VISIBLE
            else if (timing == 1.0 && visual1.visibility == View.VISIBLE) visual1.visibility = View.INVISIBLE

            // For example, widths 200 and 100 give baza 2 and smes 0.5, so timing 0.25, 0.5 and
            // 0.75 map to 0, 0.5 and 1: visual2 opens only while the edge crosses its centered
            // span.
            val baza = visual1.width.toDouble() / visual2.width.toDouble()
            val smes = (visual1.width.toDouble() - visual2.width.toDouble()) * 0.5 / visual2.width.toDouble()
            val t = min(1.0, max(0.0, baza * timing - smes))

            clipVisual1.level = ((1.0 - timing) * 10000).toInt()
            clipVisual2.level = (t * 10000).toInt()
        }

        /**
         * Rescales the hand's part1 progress into a sub-window, clamp((handTiming - offset) /
         * duration), where offset and duration are fractions of that progress.
         */
        private fun crossDisplayTiming(t: Double, offset: Double, duration: Double): Double {
            val handTiming = normSecNorm(t, part1Offset, part1Duration)
            val offsetOfTiming = offset / duration
            return min(1.0, max(0.0, handTiming / duration - offsetOfTiming))
        }

        /**
         * Keeps both clips fully open and fades alpha between the views, marking a view GONE when
         * its alpha reaches exactly 0.
         */
        private fun crossFade(timing: Double, visual1: ImageView, visual2: ImageView) {
            val clipVisual1 = visual1.drawable as? ClipDrawable ?: return
            val clipVisual2 = visual2.drawable as? ClipDrawable ?: return

            clipVisual1.level = 10000
            clipVisual2.level = 10000
            visual1.alpha = timing.toFloat()
            visual2.alpha = 1.0f - timing.toFloat()
            visual2.visibility = if (visual2.alpha == 0.0f) View.GONE else View.VISIBLE
            visual1.visibility = if (visual1.alpha == 0.0f) View.GONE else View.VISIBLE
        }

        private fun handScaleY(t: Double, min: Double, max: Double): Double {
            val timing = normSecNorm(t, part1Offset, part1Duration)
            return min + max * (.5 + .5 * cos(timing * Math.PI))
        }

        /**
         * Cosine ease from min + max at timing 0 to min at timing 1, with the midpoint at min +
         * max / 2.
         */
        private fun handScaleX(t: Double, min: Double, max: Double): Double {
            val timing = normSecNorm(t, part1Offset, part1Duration)
            return min + max * (.5 + .5 * cos(timing * Math.PI))
        }

        /**
         * Ease-out from max to 0, for example timing 0.5 gives sin(π/4)^4 = 0.25, so 0.75 * max.
         */
        private fun handX(t: Double, max: Double): Double {
            val timing = normSecNorm(t, part1Offset, part1Duration)
            return max * (1.0 - sin(timing * Math.PI * 0.5).pow(4.0))
        }

        /**
         * Cosine ease from max to 0, for example -150 at the start, -75 halfway and 0 at the end.
         */
        private fun handY(t: Double, max: Double): Double {
            val timing = normSecNorm(t, part1Offset, part1Duration)
            return max * (.5 + .5 * cos(timing * Math.PI))
        }

        private fun norm2Sec(t: Double): Double {
            return DURATION_SEC * t
        }

        /**
         * Converts a normalized loop time to seconds, then measures it against a window given in
         * seconds.
         */
        private fun normSecNorm(t: Double, offset: Double, duration: Double, norm: Boolean = true): Double {
            return sec2Norm(norm2Sec(t), offset, duration, norm)
        }

        /**
         * Same mapping, but with offset and duration also given as fractions of the loop.
         */
        private fun normToNorm(t: Double, offset: Double, duration: Double, norm: Boolean = true): Double {
            return sec2Norm(norm2Sec(t), norm2Sec(offset), norm2Sec(duration), norm)
        }

        /**
         * Linear map (t - offset) / duration, clamped to 0..1 when norm is true, for example t
         * 3.6, offset 3.5 and duration 0.3 give 0.333.
         */
        private fun sec2Norm(t: Double, offset: Double, duration: Double, norm: Boolean = true): Double {
            val alpha = 1.0 / duration
            val betha = -offset * alpha
            val lt = alpha * t + betha
            return if (norm) min(1.0, max(0.0, lt)) else lt
        }

        private fun randomized(
            x: Double, y: Double, dx: Double, dy: Double, t: Double, amplitude: Double
        ): DoubleArray {
            // The seed comes from the loop time truncated to thousandths, so the same animated
            // value always yields the same kick magnitude and angle.
            val seed = (1000 * t).toInt()
            val r = Random(seed).nextDouble(-amplitude, amplitude)
            val a = Random(seed + 1000).nextDouble(-Math.PI, Math.PI)
            val dx_ = dx + r * cos(a)
            val dy_ = dy + r * sin(a)

            val x_ = x + dx_
            val y_ = y + dy_

            return doubleArrayOf(x_, y_, dx_, dy_)
        }
    }
}
