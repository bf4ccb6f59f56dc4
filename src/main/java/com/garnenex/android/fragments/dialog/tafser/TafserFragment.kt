/*
 * Loads the tafsir for one ayah from the API and shows it in a dialog, with the ayah text, the
 * sura name and the chosen tafsir source. The ayah comes from common in onCreate and the source in
 * initViews; getTafser then sends the request, and its callback parses the "tafaser" array with
 * Gson into tafsers and fills the text views. Choosing another source opens MofserFragment, and
 * displayReceivedData stores the new source and requests again. Sharing builds its text from the
 * first parsed entry, and the callback hides the share button when that list is empty.
 */
package com.garnenex.android.fragments.dialog.tafser

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.garnenex.android.R
import com.garnenex.android.api.APIClient
import com.garnenex.android.fragments.dialog.BaseDialogFragment
import com.garnenex.android.models.Ayah
import com.garnenex.android.models.Mofser
import com.garnenex.android.utils.Tools
import java.lang.reflect.Type
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TafserFragment : BaseDialogFragment() {


    private  var ayah: Ayah?=null
    var mofser: Mofser?=null
    /**
     * Holds the list parsed from the latest successful response; the share button reads its first
     * entry.
     */
    private var tafsers: ArrayList<Tafser>?=null

    /**
     * Inflated root view. It is cleared in onDestroy, so a late network callback's v?. lookups
     * then do nothing.
     */
    private var v :View?=null

    companion object{
        var TAG_TAFSER = TafserFragment::class.simpleName.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before onCreateView, because initViews and getTafser dereference ayah with
        // !!.
        ayah = common?.getAyah()
        Log.d(TAG_TAFSER,"${ayah?.ayahNum} ${ayah?.suraNum}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        v = inflater.inflate(R.layout.fragment_tafser, container, false)

        initViews()
        handleListener()
        return v
    }

    private fun handleListener() {
        v?.findViewById<ImageView>(R.id.closeImg)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog!!.dismiss()
            }

        })
        v?.findViewById<ImageView>(R.id.shareImg)?.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                var shareTxt = tafsers!![0].originalText+" (${tafsers!![0].ayaNumber}) \n"
                // suraNum is 1-based, so sura 2 reads index 1 of the sura_names array.
                shareTxt+=getString(R.string.sura_)+" "+resources.getStringArray(R.array.sura_names)[ayah!!.suraNum-1]+"\n"
                shareTxt+=getString(R.string.tafaser_)+" "+mofser?.title+"\n"
                // Html.fromHtml removes the HTML markup, so only the plain tafsir text is added to
                // the share text.
                shareTxt+=Html.fromHtml(tafsers!![0].result)

                Tools.shareText(shareTxt, ctx!!)
            }
        })
        v?.findViewById<LinearLayout>(R.id.mofserLayout)!!.setOnClickListener (object :View.OnClickListener{
            override fun onClick(view: View?) {
                showMofserDialog()
            }

        })
    }

    private fun showMofserDialog() {
        MofserFragment().show(ctx!!.supportFragmentManager, MofserFragment.TAG_MOFSERS)
    }

    private fun initViews() {
        mofser = common?.getMofser()
        if (mofser?.title!=null){
            v?.findViewById<TextView>(R.id.mofserTV)?.text = mofser?.title
        }
        v?.findViewById<TextView>(R.id.headerTxt)?.text = getString(R.string.sura_)+" "+resources.getStringArray(R.array.sura_names)[ayah!!.suraNum-1]
        getTafser()
    }

    private fun getTafser() {
        v?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.VISIBLE
        val client = APIClient.getClient()
        val face = ResourcesCompat.getFont(activity!!, R.font.uthmani_b)

        // default tafsir source when none has been chosen
        var tafserId = 3
        // If no source is set, the request keeps the fallback id 3.
        if (mofser !=null)
        tafserId = mofser!!.id
        // ayahNum is passed as both of the last two arguments, so the request covers only this
        // ayah.
        val tafserCall = client.getTafaser(tafserId,ayah!!.suraNum,ayah!!.ayahNum,ayah!!.ayahNum)

        tafserCall.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                if (response.isSuccessful) {
                    var res = response.body()!!.toString()
                    Log.d(TAG_TAFSER,res)
                    // If the body is not an object holding "tafaser", the exception is logged and
                    // res keeps the whole body, which Gson then tries to parse.
                    try {
                        val obj = JSONObject(res)
                        val msgArray = obj.getJSONArray("tafaser")
                         res = msgArray.toString()

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    Log.d(TAG_TAFSER,"res $res")

                    val gson = Gson()
                    val type: Type = object : TypeToken<ArrayList<Tafser>>() {}.type
                    // A new list is made on each success, so a new request replaces earlier
                    // results instead of adding to them.
                    tafsers = ArrayList()
                    tafsers?.addAll(gson.fromJson(res, type))
                    // Only the first entry is shown, since the request spans a single ayah; an
                    // empty list shows nothing.
                    val tafser = tafsers!!.firstOrNull()
                    if (tafser != null) {
                        // The ayah number is shown in Arabic digits after the ayah text, using the
                        // uthmani_b font loaded earlier.
                        v?.findViewById<TextView>(R.id.ayahTV)?.text =tafser.originalText +" "+Tools.convertNumToArabic(tafser.ayaNumber.toString(), true)
                        v?.findViewById<TextView>(R.id.ayahTV)?.typeface =  face
                        v?.findViewById<TextView>(R.id.resultTV)?.text = Html.fromHtml(tafser.result)
                    }
                }
                // This runs whether or not the response succeeded. The share button shows only
                // while there is a tafsir to share; onFailure leaves it as it is.
                v?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
                v?.findViewById<ImageView>(R.id.shareImg)?.visibility = if (tafsers.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                // On failure only the spinner is hidden; the earlier text and the share button are
                // left unchanged.
                v?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
            }
        })

    }


     /**
      * Stores the new source, updates its label, and fetches the tafsir again, replacing what is
      * shown when the response arrives.
      */
     fun displayReceivedData(mofser: Mofser) {
         this.mofser = mofser
        v?.findViewById<TextView>(R.id.mofserTV)?.text = mofser.title
        getTafser()
    }

    /**
     * Every parameter has a default, so Kotlin generates a no-argument constructor that Gson can
     * use, and fields missing from the JSON keep these defaults.
     */
    data class Tafser(val id : Int = 0, val arSuraName :String? = null, val originalText : String? = null, val arTextTashkel: String? = null, val result: String? = null, val ayaNumber :Int = 0)

    override fun onDestroy() {
        super.onDestroy()
        /**
         * Clearing the view lets callbacks that are still pending skip their UI updates.
         */
        v = null
        ayah = null
    }

}
