// A stand-in for the BubbleSeekBar library (com.xw.repo:bubbleseekbar), which is not served here.
// It is a plain SeekBar with the members the app calls: configBuilder.max(..).build(),
// setProgress(Float) and onProgressChangedListener. Touch release (onStopTrackingTouch) reports
// getProgressOnActionUp and then getProgressOnFinally.
package com.xw.repo

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import kotlin.math.roundToInt

class BubbleSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.seekBarStyle
) : SeekBar(context, attrs, defStyleAttr) {

    interface OnProgressChangedListener {
        fun onProgressChanged(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean)
        fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float)
        fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean)
    }

    /** Builder returned by [configBuilder]; the values are applied by [build]. */
    class ConfigBuilder internal constructor(private val bar: BubbleSeekBar) {
        private var max: Float = bar.max.toFloat()

        fun max(max: Float): ConfigBuilder {
            this.max = max
            return this
        }

        fun build() {
            bar.max = max.roundToInt()
        }
    }

    var onProgressChangedListener: OnProgressChangedListener? = null

    val configBuilder: ConfigBuilder
        get() = ConfigBuilder(this)

    private val bridge = object : OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            onProgressChangedListener?.onProgressChanged(this@BubbleSeekBar, progress, progress.toFloat(), fromUser)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            val p = progress
            onProgressChangedListener?.getProgressOnActionUp(this@BubbleSeekBar, p, p.toFloat())
            onProgressChangedListener?.getProgressOnFinally(this@BubbleSeekBar, p, p.toFloat(), true)
        }
    }

    init {
        setOnSeekBarChangeListener(bridge)
    }

    /** Sets the progress rounded to the nearest whole value (clamped to the bar's range). */
    fun setProgress(progress: Float) {
        setProgress(progress.roundToInt())
    }
}
