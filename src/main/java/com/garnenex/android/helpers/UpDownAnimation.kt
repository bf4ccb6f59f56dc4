/*
 * Each public method calls slide with offsets given as fractions of the view's own height. The
 * header methods take their duration from the caller, while the footer methods always use
 * DURATION. Showing makes the view visible before it moves in. Hiding sets the new visibility only
 * when the animation ends, so the view stays on screen while it moves out.
 */
package com.garnenex.android.helpers

import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/**
 * Slides the reader's header in from the top and its footer in from the bottom, and out again,
 * leaving them shown or hidden.
 */
class UpDownAnimation {

    /**
     * -1f starts the view one full height above its place, and 0f ends it in its place.
     */
    fun headerSlideDown(view: View, duration: Long) = slide(view, -1f, 0f, duration, View.VISIBLE)

    fun headerSlideUp(view: View, duration: Long) = slide(view, 0f, -1f, duration, View.INVISIBLE)

    fun bottomSlideUp(view: View) = slide(view, 1f, 0f, DURATION, View.VISIBLE)

    fun bottomSlideDown(view: View) = slide(view, 0f, 1f, DURATION, View.INVISIBLE)

    /**
     * Only y moves, measured relative to the view itself, so the same call works for any view
     * height.
     */
    private fun slide(view: View, fromY: Float, toY: Float, duration: Long, visibility: Int) {
        val animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY
        )
        animation.duration = duration
        // The view must be visible first, or the slide in would not be drawn; this path needs no
        // listener.
        if (visibility == View.VISIBLE) view.visibility = View.VISIBLE
        else animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            // The translation is not kept after the animation ends, so the view would jump back
            // into view unless it is hidden here.
            override fun onAnimationEnd(animation: Animation) {
                view.visibility = visibility
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        view.startAnimation(animation)
    }

    companion object {
        private const val DURATION = 200L
    }
}
