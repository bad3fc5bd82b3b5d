package ru.gallavan.app.cameraeasyar2

import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

/** A VideoView that takes the size that its layout params give it, not the video's. */
class FullscreenVideoView(context: Context, attrs: AttributeSet? = null) : VideoView(context, attrs) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec))
    }
}
