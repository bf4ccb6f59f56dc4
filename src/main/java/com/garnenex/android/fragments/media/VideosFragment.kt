package com.garnenex.android.fragments.media

import com.garnenex.android.fragments.MediaFragment

/**
 * The videos list: MediaFragment for type "videos", titled by menu item 2.
 */
class VideosFragment : MediaFragment() {
    init {
        type = "videos"
        menuIndex = 2
    }

    companion object {
        fun newInstance() = VideosFragment()
    }
}
