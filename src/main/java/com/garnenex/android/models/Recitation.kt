/*
 * Describes one recitation and picks a playable audio link from its bitrate variants.
 */
package com.garnenex.android.models

import android.text.TextUtils

class Recitation {

    var id: String ?= null
    var name: String ?= null
    var audio_url: String ?= null
    var audio_url_bit_rate_128: String ?= null
    var audio_url_bit_rate_32_: String ?= null
    var audio_url_bit_rate_64: String ?= null
    var musshaf_type: String ?= null
    var is_completed: String ?= null
    var rewaya: String ?= null

    /**
     * Tries the 128 bitrate, then 64, then 32, skipping empty or "0" values. For example, if 128
     * is "0" and 64 is set, the 64 link is returned; if none is set, the result is an empty
     * string.
     */
    val audioUrl : String get() {
        if(!TextUtils.isEmpty(audio_url_bit_rate_128) && (audio_url_bit_rate_128 != "0"))
            // Only the 128 link gets any "0http" occurrence rewritten to "http".
            return audio_url_bit_rate_128!!.replace("0http", "http")
        else if(!TextUtils.isEmpty(audio_url_bit_rate_64) && (audio_url_bit_rate_64 != "0"))
            return audio_url_bit_rate_64!!
        else if(!TextUtils.isEmpty(audio_url_bit_rate_32_) && (audio_url_bit_rate_32_ != "0"))
            return audio_url_bit_rate_32_!!
        else
            return ""
    }

    val remove : String get() {
        return if (TextUtils.isEmpty(audioUrl)) "No" else "Yes"
    }
}
