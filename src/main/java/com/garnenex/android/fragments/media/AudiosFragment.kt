package com.garnenex.android.fragments.media

import com.garnenex.android.fragments.MediaFragment

/**
 * The audios list: MediaFragment for type "audios", titled by menu item 3.
 */
class AudiosFragment : MediaFragment() {
    init {
        type = "audios"
        menuIndex = 3
    }

    companion object {
        fun newInstance() = AudiosFragment()
    }
}
