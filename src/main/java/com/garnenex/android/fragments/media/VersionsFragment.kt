package com.garnenex.android.fragments.media

import com.garnenex.android.fragments.MediaFragment

/**
 * The versions list: MediaFragment for type "versions", titled by menu item 4.
 */
class VersionsFragment : MediaFragment() {
    init {
        type = "versions"
        menuIndex = 4
    }

    companion object {
        fun newInstance() = VersionsFragment()
    }
}
