// A stand-in for the ACProgress library (cc.cloudist.acplibrary), which is not served here.
// A progress dialog showing a spinning "flower" of petals, each fading from themeColor to
// fadeColor. Built with ACProgressFlower.Builder(context).direction(..).themeColor(..)
// .fadeColor(..).build(); direction 101 spins anticlockwise, any other value clockwise.
package cc.cloudist.acplibrary

import android.animation.ArgbEvaluator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class ACProgressFlower private constructor(
    context: Context,
    direction: Int,
    themeColor: Int,
    fadeColor: Int
) : ACProgressBaseDialog(context) {

    init {
        val size = (context.resources.displayMetrics.density * 72).toInt()
        setContentView(FlowerView(context, direction == ANTICLOCKWISE, themeColor, fadeColor), android.view.ViewGroup.LayoutParams(size, size))
    }

    /**
     * This Builder takes only direction and the two colours. The library's Builder also has
     * options such as text(String), and code calling those would not compile against this stub.
     */
    class Builder(private val context: Context) {
        private var direction = CLOCKWISE
        private var themeColor = Color.WHITE
        private var fadeColor = Color.DKGRAY

        fun direction(direction: Int): Builder = apply { this.direction = direction }
        fun themeColor(color: Int): Builder = apply { themeColor = color }
        fun fadeColor(color: Int): Builder = apply { fadeColor = color }
        fun build(): ACProgressFlower = ACProgressFlower(context, direction, themeColor, fadeColor)
    }

    private class FlowerView(
        context: Context,
        private val anticlockwise: Boolean,
        private val themeColor: Int,
        private val fadeColor: Int
    ) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val petal = RectF()
        private val evaluator = ArgbEvaluator()
        private var step = 0

        override fun onDraw(canvas: Canvas) {
            val cx = width / 2f
            val cy = height / 2f
            val r = minOf(cx, cy)
            petal.set(cx - r * 0.08f, cy - r * 0.9f, cx + r * 0.08f, cy - r * 0.4f)
            for (i in 0 until PETALS) {
                // The head petal (age 0) has themeColor; older petals fade towards fadeColor.
                val index = if (anticlockwise) (PETALS - i) % PETALS else i
                val age = (step - index + PETALS) % PETALS
                paint.color = evaluator.evaluate(age / (PETALS - 1f), themeColor, fadeColor) as Int
                canvas.save()
                canvas.rotate(i * 360f / PETALS, cx, cy)
                canvas.drawRoundRect(petal, r * 0.08f, r * 0.08f, paint)
                canvas.restore()
            }
            if (isShown) {
                step = (step + 1) % PETALS
                postInvalidateDelayed(FRAME_MS)
            }
        }
    }

    private companion object {
        const val CLOCKWISE = 100
        const val ANTICLOCKWISE = 101
        const val PETALS = 12
        const val FRAME_MS = 1000L / PETALS
    }
}
