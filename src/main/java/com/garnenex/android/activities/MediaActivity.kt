/*
 * Shows details for one Media item passed as the "media" Parcelable extra, which onCreate reads. A
 * subclass supplies the layout, then calls initViews to fill the fields and handleListener to wire
 * up the close and share buttons. Both buttons lead to onClick.
 */
package com.garnenex.android.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garnenex.android.R
import com.garnenex.android.models.Media
import com.garnenex.android.utils.Tools

/**
 * onCreate sets no layout, so initViews and handleListener work only after a layout with these ids
 * is in place.
 */
open class MediaActivity : BaseActivity(), View.OnClickListener {
    var media: Media?=null

    /**
     * Finds the clicked button by comparing the view with the ones looked up by id. Share sends a
     * fixed URL prefix followed by mediaPath, and only when a path is present.
     */
    override fun onClick(v: View?) {
        when {
            v == findViewById<ImageView>(R.id.closeIV) -> finish()
            v == findViewById<ImageView>(R.id.shareIV) -> if (media!=null && media?.mediaPath!=null)
                Tools.shareText("http://media.example/${media?.mediaPath}", this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        media= intent?.getParcelableExtra("media")

    }

    open fun initViews(){
        findViewById<TextView>(R.id.mainTitleTV).text=media?.title
        findViewById<TextView>(R.id.nameTV).text= media?.sheikhName

        // Without a sura name, both the sura row and the ayah row are hidden. With a sura name,
        // the ayah range is shown only when both fromAya and toAya are nonzero. For example, 3 to
        // 0 hides the range.
        if (media?.suraName.isNullOrEmpty()){
            findViewById<LinearLayout>(R.id.suraLyt).visibility=View.GONE
            findViewById<LinearLayout>(R.id.ayahLyt).visibility=View.GONE
        }else {
            findViewById<TextView>(R.id.suraNameTV).text = media?.suraName
            if(media?.fromAya==0)
            findViewById<LinearLayout>(R.id.ayahLyt).visibility = View.GONE
            else if(media?.toAya==0)
                findViewById<LinearLayout>(R.id.ayahLyt).visibility = View.GONE
            else {
                findViewById<TextView>(R.id.startAyahTV).text = media?.fromAya.toString()
                findViewById<TextView>(R.id.endAyahTV).text = media?.toAya.toString()
            }

        }

        // The video icon and the top title are always hidden, whatever the media holds.
        findViewById<ImageView>(R.id.videoIV).visibility=View.GONE
        findViewById<TextView>(R.id.titleTV).visibility=View.GONE
    }

    open fun handleListener(){
        findViewById<ImageView>(R.id.closeIV).setOnClickListener(this)
        findViewById<ImageView>(R.id.shareIV).setOnClickListener(this)
    }

}
