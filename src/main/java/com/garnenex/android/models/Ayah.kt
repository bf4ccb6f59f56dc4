/*
 * Plain mutable holder for one ayah's text, positions and helper data.
 */
package com.garnenex.android.models

class Ayah {
    var ayahNum: Int = 0
    var suraNum: Int = 0
    var text: String? = null
    var textSafy: String? = null
    var pageNum: Int = 0
    var juza: Int = 0
    var hizb: Int = 0
    var id: Int = 0
    var ayahHelper: AyahHelper? = null
    var recitationsUrl: String? = null

    /**
     * Key such as "2-255" for sura 2, ayah 255.
     */
    val currentHighLight: String
        get() = "$suraNum-$ayahNum"

}
