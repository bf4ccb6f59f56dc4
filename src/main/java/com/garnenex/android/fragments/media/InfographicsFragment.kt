package com.garnenex.android.fragments.media

import com.garnenex.android.fragments.MediaFragment

/**
 * The infographics list: MediaFragment for type "infographics", titled by menu item 5.
 */
class InfographicsFragment : MediaFragment() {
    init {
        type = "infographics"
        menuIndex = 5
    }

    companion object {
        fun newInstance() = InfographicsFragment()
    }
}
