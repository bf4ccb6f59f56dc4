/*
 * Holds string keys and one numeric constant shared across the app. It also holds one mutable
 * global, CURRENT_HIGHLIGHT.
 */
package com.garnenex.android.utils

object Constants {
    /**
     * Null until the page calls WebAppInterface.showToast, which overwrites it on every call.
     */
    var CURRENT_HIGHLIGHT:String? = null

    const val  AYAH = "ayah"
    const val  AYAH_TEXT = "ayah_text"
    const val CHANGE_AYAH_HIGHLIGHT = "change_ayah_highlight"
    const val MEDIA = "media"
    const val TITLE = "title"
    const val PLAY = "play"
    const val PAUSE = "pause"
    const val STOP = "stop"
    const val PROGRESS = "progress"
    const val SHEIKH_NAME = "sheikhName"
    const val SURA_NAME = "suraName"
    const val REC_TYPE = "rec_type"
    const val MORATAL = 1
    const val TYPE = "type"

}
