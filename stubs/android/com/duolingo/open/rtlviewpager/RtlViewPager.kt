// A stand-in for the RtlViewPager library (com.duolingo.open:rtl-viewpager), which is not served
// here. A ViewPager that pages right to left: logical page 0 is the rightmost page and swiping
// to the right moves to the next page.
//
// How: the app's adapter is wrapped so that visual position v shows logical item count-1-v.
// adapter (get returns the app's adapter, so its notifyDataSetChanged still refreshes the pager),
// currentItem (get/set) and the OnPageChangeListener callbacks all use logical positions.
// setCurrentItem(Int, Boolean) is left in visual positions (ViewPager's own arrow keys use it).
package com.duolingo.open.rtlviewpager

import android.content.Context
import android.database.DataSetObserver
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.util.IdentityHashMap

class RtlViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    private var reversing: ReversingAdapter? = null
    private val listenerWrappers = IdentityHashMap<ViewPager.OnPageChangeListener, ViewPager.OnPageChangeListener>()
    // > 0 while ViewPager itself calls getCurrentItem/setCurrentItem(Int) with visual positions.
    private var visualCalls = 0
    private var restorePending = false

    private fun count() = reversing?.count ?: 0
    private fun flip(position: Int) = if (count() > 0) count() - 1 - position else position

    private inline fun <T> visual(block: () -> T): T {
        visualCalls++
        try { return block() } finally { visualCalls-- }
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        reversing?.detach()
        reversing = adapter?.let { ReversingAdapter(it) }
        super.setAdapter(reversing)
        // Start on logical page 0 (the rightmost) unless a saved position is waiting.
        if (reversing != null && !restorePending) visual { super.setCurrentItem(count() - 1, false) }
        restorePending = false
    }

    override fun getAdapter(): PagerAdapter? = reversing?.delegate

    override fun getCurrentItem(): Int =
        if (visualCalls > 0) super.getCurrentItem() else flip(super.getCurrentItem())

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(if (visualCalls > 0) item else flip(item))
    }

    override fun addOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        val wrapper = listenerWrappers.getOrPut(listener) { ReversingListener(listener) }
        super.addOnPageChangeListener(wrapper)
    }

    override fun removeOnPageChangeListener(listener: ViewPager.OnPageChangeListener) {
        listenerWrappers.remove(listener)?.let { super.removeOnPageChangeListener(it) }
    }

    // ViewPager's internal callers of getCurrentItem/setCurrentItem(Int) work in visual positions.
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) =
        visual { super.onSizeChanged(w, h, oldw, oldh) }

    override fun setPageMargin(marginPixels: Int) = visual { super.setPageMargin(marginPixels) }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
        visual { super.performAccessibilityAction(action, arguments) }

    override fun onRestoreInstanceState(state: Parcelable?) {
        restorePending = reversing == null
        super.onRestoreInstanceState(state)
    }

    private inner class ReversingListener(private val listener: ViewPager.OnPageChangeListener) :
        ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Visually between v and v+1 is logically between count-1-v and count-2-v.
            if (positionOffset == 0f) {
                listener.onPageScrolled(flip(position), 0f, 0)
            } else {
                val pageWidth = measuredWidth - paddingLeft - paddingRight + pageMargin
                listener.onPageScrolled(flip(position) - 1, 1f - positionOffset, pageWidth - positionOffsetPixels)
            }
        }

        override fun onPageSelected(position: Int) = listener.onPageSelected(flip(position))

        override fun onPageScrollStateChanged(state: Int) = listener.onPageScrollStateChanged(state)
    }

    /** Shows [delegate]'s item count-1-v at visual position v. */
    private class ReversingAdapter(val delegate: PagerAdapter) : PagerAdapter() {
        // Logical position of each live page object, so moves survive a change of count.
        private val logical = IdentityHashMap<Any, Int>()
        private val observer = object : DataSetObserver() {
            override fun onChanged() = notifyDataSetChanged()
        }

        init {
            delegate.registerDataSetObserver(observer)
        }

        fun detach() = delegate.unregisterDataSetObserver(observer)

        private fun flip(position: Int) = count - 1 - position

        override fun getCount() = delegate.count

        override fun startUpdate(container: ViewGroup) = delegate.startUpdate(container)

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = delegate.instantiateItem(container, flip(position))
            logical[item] = flip(position)
            return item
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) =
            delegate.destroyItem(container, logical.remove(`object`) ?: flip(position), `object`)

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) =
            delegate.setPrimaryItem(container, logical[`object`] ?: flip(position), `object`)

        override fun finishUpdate(container: ViewGroup) = delegate.finishUpdate(container)

        override fun isViewFromObject(view: android.view.View, `object`: Any) =
            delegate.isViewFromObject(view, `object`)

        override fun getItemPosition(`object`: Any): Int {
            val result = delegate.getItemPosition(`object`)
            return when (result) {
                POSITION_NONE -> POSITION_NONE
                POSITION_UNCHANGED -> logical[`object`]?.let { flip(it) } ?: POSITION_UNCHANGED
                else -> {
                    logical[`object`] = result
                    flip(result)
                }
            }
        }

        override fun getPageTitle(position: Int) = delegate.getPageTitle(flip(position))

        override fun getPageWidth(position: Int) = delegate.getPageWidth(flip(position))

        override fun saveState(): Parcelable? = delegate.saveState()

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) =
            delegate.restoreState(state, loader)
    }
}
