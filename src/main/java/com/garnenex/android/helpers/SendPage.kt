package com.garnenex.android.helpers

/**
 * Moves the reader to a page; the page is 0-based, as the pager counts.
 */
interface SendPage {
    fun sendNum(page: Int)
}
