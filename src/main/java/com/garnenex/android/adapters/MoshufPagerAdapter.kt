/*
 * Builds each pager page as a WebView that loads a local HTML asset, then styles it through
 * JavaScript once loading finishes. instantiateItem picks the asset from the position, configures
 * the WebView, and sends clicks and long-clicks to MainActivity.clickMoshuf. Its WebViewClient
 * then sets sizes by device and orientation, sets text colours by the stored background, and
 * colours the ayahs returned by DatabaseAccess. Every script call is wrapped in alert(), which
 * MyWebChromeClient logs and confirms. A long-press consumes the pending "sura-ayah" key in
 * Constants.CURRENT_HIGHLIGHT: it highlights that ayah, stores it in CommonClass and clears the
 * key.
 */
package com.garnenex.android.adapters

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.viewpager.widget.PagerAdapter

import com.garnenex.android.R
import com.garnenex.android.activities.MainActivity
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.helpers.MyWebView
import com.garnenex.android.utils.CommonClass
import com.garnenex.android.utils.Constants
import com.garnenex.android.web_interface.WebAppInterface

class MoshufPagerAdapter(var ctx: MainActivity? = null, var common: CommonClass? = null, var databaseAccess : DatabaseAccess? = null) : PagerAdapter() {

    override fun getCount() = 604 // number of pages

    /**
     * Pages are keyed by their own root view, which instantiateItem returns and destroyItem
     * removes.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    // Every page is built again on notifyDataSetChanged, so its scripts run for the new colours and sizes.
    override fun getItemPosition(`object`: Any) = POSITION_NONE

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val layoutInflater = LayoutInflater.from(container.context)
        val view = layoutInflater.inflate(R.layout.fragment_quran_page, container, false)

        val orientation = ctx?.resources?.configuration?.orientation

        val quranWebView = view.findViewById<MyWebView>(R.id.quranWebView)
        val moshufProgress = view.findViewById<ProgressBar>(R.id.moshufProgress)
        quranWebView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        quranWebView?.isVerticalScrollBarEnabled = true
        // Positions are zero-based while asset names and tags are one-based: position 0 becomes
        // newPosition 1.
        val newPosition = position + 1
        // Zero-pads to three digits: 5 gives "page005", 42 gives "page042", 604 gives "page604".
        val page = when {
            newPosition < 10 -> {
                "page00$newPosition"
            }
            newPosition < 100 -> {
                "page0$newPosition"
            }
            else -> {
                "page$newPosition"
            }
        }

        // Unlike the asset name, the tag is unpadded, e.g. "page5".
        quranWebView?.tag = "page$newPosition"
        quranWebView?.setBackgroundColor(Color.TRANSPARENT)
        val webSettings: WebSettings? = quranWebView?.settings
        webSettings?.displayZoomControls = false
        webSettings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings?.loadWithOverviewMode = true
        webSettings?.useWideViewPort = true
        webSettings?.domStorageEnabled = true
        webSettings?.databaseEnabled = true
        webSettings?.textZoom = 100
        webSettings?.javaScriptEnabled = true
        // ctx must be non-null here or the !! throws; page scripts reach WebAppInterface under the
        // name AndroidInterface.
        quranWebView?.addJavascriptInterface(WebAppInterface(ctx!!), "AndroidInterface")
        quranWebView?.webChromeClient = MyWebChromeClient()
        quranWebView?.isLongClickable = true

        quranWebView?.setOnLongClickListener{
            // A long-press does nothing unless a highlight key is pending.
            if(!TextUtils.isEmpty(Constants.CURRENT_HIGHLIGHT)) {
                // Highlight key has the form "sura-ayah"
                val cur = Constants.CURRENT_HIGHLIGHT!!.split("-")
                // For example, "2-255" gives sura 2 and ayah 255; a key without a "-" throws here.
                val ayah = cur[1].toInt()
                val sura = cur[0].toInt()
                highlightAyah(ayah, sura, quranWebView)
                databaseAccess?.open()
                // getAyah must return non-null or the !! throws; the database is opened and closed
                // around this single read.
                common?.setAyah(databaseAccess?.getAyah(ayah, sura)!!)
                databaseAccess?.close()
                // Clearing the key means a later long-press does nothing until the key is set
                // again.
                Constants.CURRENT_HIGHLIGHT = ""
                ctx?.clickMoshuf(longPressed = true, highlight = false)
            }
            // Returning false leaves the long-click unconsumed, so the WebView's own long-press
            // handling still runs.
            false
        }

        quranWebView?.setOnClickListener {
            ctx?.clickMoshuf(longPressed = false, highlight = false)
        }

        // Records whether this page's styling has run. The map is new on every instantiateItem, so
        // a page rebuilt after notifyDataSetChanged is styled again, while repeated onPageFinished
        // calls for the same view are skipped.
        val show = HashMap<Int, Boolean>()
        show[position] = false
        // Read once when the page is built; onPageFinished assumes it is non-null.
        val isTablet: Boolean? = ctx?.resources?.getBoolean(R.bool.isTablet)
        quranWebView?.webViewClient = object : WebViewClient() {
            //--------------------------------------------------------------------------------------
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }
            //--------------------------------------------------------------------------------------
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                //------------------------------------------------------------------------------
                if (!show[position]!!) {
                    // On API 18 and below every styling script is skipped, and only the progress
                    // bar is hidden.
                    if (Build.VERSION.SDK_INT>18) {
                        if (isTablet!!) {
                            // On tablets, positions 0 and 1 get no size scripts at all.
                            if (position != 0 && position != 1) {
                                quranWebView?.evaluateJavascript("javascript:alert(setSizes ('7.7vmin','99%','5.5vmin', ''))", null)
                                quranWebView?.evaluateJavascript("javascript:alert(setContentSize ('auto','99%'))", null)
                                quranWebView?.evaluateJavascript("javascript:alert(setHeaderSizes('50vmin','7vmin','5vmin','4vmin'))", null)
                            }
                        }else{
                            // Phones in portrait get no size scripts; in landscape, positions 0
                            // and 1 get only a smaller header setting.
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                if (position != 0 && position != 1) {
                                    quranWebView?.evaluateJavascript("javascript:alert(setHeaderSizes('130vmin','20vmin','15vmin','10vmin'))", null)
                                    quranWebView?.evaluateJavascript("javascript:alert(setSuraNameFontSizes('5vmin'))", null)
                                    quranWebView?.evaluateJavascript("javascript:alert(setSizes ('20vmin','99%','11vmin', ''))", null)
                                    quranWebView?.evaluateJavascript("javascript:alert(setContentSize ('auto','99%'))", null)
                                }
                                else{
                                    quranWebView?.evaluateJavascript("javascript:alert(setHeaderSizes('100vmin','15vmin','10vmin','8vmin'))", null)
                                }
                            }
                        }

                        // Reads the background through ctx.common, not this adapter's common. Only
                        // exactly "#000000" switches all three colours to "#ffffff"; any other
                        // value, including null, uses the first set.
                        if (ctx?.common?.getBackground() != "#000000") {
                            quranWebView?.evaluateJavascript("javascript:alert(changeAyaNumbersColor('#B4834D'))", null)
                            quranWebView?.evaluateJavascript("javascript:alert(changeAyatColor('#000000'))", null)
                            quranWebView?.evaluateJavascript("javascript:alert(changeSymbolsColor('#5A3A3A'))", null)
                        } else {
                            quranWebView?.evaluateJavascript("javascript:alert(changeAyaNumbersColor('#ffffff'))", null)
                            quranWebView?.evaluateJavascript("javascript:alert(changeAyatColor('#ffffff'))", null)
                            quranWebView?.evaluateJavascript("javascript:alert(changeSymbolsColor('#ffffff'))", null)
                        }

                        databaseAccess?.open()
                        // Queried with the one-based page number. Each entry must split on "-"
                        // into at least two parts, which become the second and third arguments of
                        // changeAyaNumbersColor2. A null list makes the !! on size throw.
                        val taddaborAyahs = databaseAccess?.getTaddaborAyahs(position+1)
                        databaseAccess?.close()

                        for (i in 0 until taddaborAyahs?.size!!) {
                            val tadabborAyah = taddaborAyahs[i].split("-")
                            quranWebView?.evaluateJavascript("javascript:alert(changeAyaNumbersColor2('#B90049','${tadabborAyah[0]}','${tadabborAyah[1]}'))", null)
                        }

                        // Runs after the colouring, so each fresh load starts with no highlight.
                        quranWebView?.evaluateJavascript("javascript:alert(removeHighlight ())", null)
                    }
                    // Set on every API level, so this block runs at most once per page view.
                    show[position] = true
                }
                // The progress bar is hidden on every finish, whether or not styling ran.
                moshufProgress.visibility = View.GONE

            }
            //--------------------------------------------------------------------------------------
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                Log.d("myWebview1212", "onReceivedError()")
                quranWebView.onResume()
            }
            //--------------------------------------------------------------------------------------
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning true stops every link navigation inside this WebView, so each page
                // stays on its asset.
                return true
            }
            //--------------------------------------------------------------------------------------
        }


        //---------------------------------------------------------------------------------------------
        quranWebView?.loadUrl("file:///android_asset/moshuf/$page.html")
        container.addView(view)
        return view
    }

    /**
     * Clears any existing highlight before setting the new one. The key is built as
     * suraNum-ayahNum, the same order as Constants.CURRENT_HIGHLIGHT.
     */
    fun highlightAyah(ayahNum :Int, suraNum : Int, quranWebView : MyWebView) {
        clearHighLight(quranWebView)
        quranWebView.evaluateJavascript("javascript:alert(hightLightColor('$suraNum-$ayahNum'))", null)
    }
    fun clearHighLight(quranWebView : MyWebView){
        quranWebView.evaluateJavascript("javascript:alert(removeHighlight ())", null)
    }
    private class MyWebChromeClient : WebChromeClient() {
        /**
         * Each evaluateJavascript call wraps its script in alert(), so the result arrives here as
         * message. Confirming and returning true ends each alert without a dialog.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            Log.d("LogTag", message)
            result.confirm()
            return true
        }
    }
}
