/*
 * Loads the tadabbor entries for the ayah returned by common and shows them in a dialog: the ayah
 * text goes at the top and a list of entries below it, each with a share button. onCreate reads
 * the ayah, loads the row font and builds the share popup. onCreateView then binds the views,
 * wires the close button and starts the network request. The callback parses the JSON with Gson
 * and gives the first result's tadbrs to TadabborAdapter. On Android Q and above a share sends
 * plain text. Below Q it renders the popup to a PNG under Pictures and sends that image through a
 * FileProvider URI.
 */
package com.garnenex.android.fragments.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import arsatech.co.justifiedtextview.JustifiedTextView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.garnenex.android.R
import com.garnenex.android.api.APIClient
import com.garnenex.android.models.Ayah
import com.garnenex.android.utils.Tools

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TadabborFragment(): BaseDialogFragment() {

    companion object{
        /**
         * Kept in the companion so callers can read the tag without an instance.
         */
        var TAG_TADABBOR = "TadabborFragment"
    }
    /**
     * Set once in onCreate; initViews and getTadabbor dereference it with !!, so a null ayah
     * throws there.
     */
    private var ayah: Ayah? = null
    /**
     * Replaced by each successful response, including with null when the body parses to null.
     */
    private var tadabbors: Tadabbors?=null
    var ayahTV: TextView?=null
    var progress: SpinKitView?=null
    var tadabborRV: RecyclerView?=null
    /**
     * Uthmani font, loaded in getTadabbor before the request; the callback and showPopup both
     * apply it to ayah text.
     */
    var face: Typeface?=null
    //share popup
    var popup: Dialog?=null
    /**
     * ayah must be read here because initViews needs it, and the popup is built now so it exists
     * before any share click; both ctx!! and activity!! require an attached host.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ayah = common?.getAyah()
        tadabborTypeFace = ResourcesCompat.getFont(activity!!, R.font.tadabbor_font3)
        initSharePopup()
    }
    /**
     * Set in onCreate and used by both the list rows and the popup's tadabbor text.
     */
    var tadabborTypeFace: Typeface?=null

    /**
     * Views are bound before the request starts so that the callback finds ayahTV, progress and
     * tadabborRV already set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val v = inflater.inflate(R.layout.fragment_tadabbor, container, false)

        initViews(v)
        handleListener(v)
        getTadabbor()
        return v
    }

    private fun handleListener(v: View?) {
        v?.findViewById<ImageView>(R.id.closeImg)
            ?.setOnClickListener {
                // dialog!! throws if this fragment is shown without a dialog.
                dialog!!.dismiss()
            }
    }

    private fun initViews(v: View) {
        progress = v.findViewById(R.id.pdView)
        ayahTV = v.findViewById(R.id.ayahTV)
        tadabborRV = v.findViewById(R.id.myRV)
        tadabborRV?.setNestedScrollingEnabled(false)
        // Header index is suraNum - 1, so suraNum 2 reads sura_names[1]; a suraNum of 0 or past
        // the array's end throws.
        v.findViewById<TextView>(R.id.headerTxt)?.let { header->
            header.text = "${getString(R.string.sura_)} ${resources.getStringArray(R.array.sura_names)[ayah!!.suraNum - 1]}"
        }

    }

    private fun getTadabbor() {
        progress?.visibility = View.VISIBLE
        face = ResourcesCompat.getFont(activity!!, R.font.uthmani_b)
        // The same ayahNum is passed as both of the last two arguments, so one ayah is requested.
        APIClient.getClient().getTadabbor(ayah!!.suraNum,ayah!!.ayahNum,ayah!!.ayahNum)
            .enqueue(object : Callback<JsonElement> {
                // A failure only hides the spinner; the list stays empty and no message is shown.
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    progress?.visibility = View.GONE
                }

                override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
                    // An unsuccessful response matches no branch and falls through to the spinner
                    // hide below.
                    when{
                        response.isSuccessful ->{
                            val gson = Gson()
                            val type = object : TypeToken<Tadabbors>() {}.type
                            // The body is turned back into a string and reparsed; a null body
                            // becomes the text "null", which Gson parses to null, and the check
                            // below then skips it.
                            tadabbors = gson.fromJson(
                                response.body().toString(),
                                type
                            )

                            // Only the first result is shown; a null or empty result list shows
                            // nothing.
                            if (!tadabbors?.result.isNullOrEmpty()) {
                                ayahTV?.let {
                                    // Shows the original text, a space, then the aya number passed
                                    // through Tools.convertNumToArabic; for example, ayaNumber 5
                                    // converts the string "5".
                                    it.text = "${tadabbors?.result!![0].originalText} ${Tools.convertNumToArabic(
                                        tadabbors?.result!![0].ayaNumber.toString()
                                        ,true)}"
                                }
                                ayahTV?.typeface= face
                                val layoutManager = LinearLayoutManager(
                                    activity,
                                    LinearLayoutManager.VERTICAL, false
                                )
                                tadabborRV?.layoutManager = layoutManager
                                tadabborRV?.adapter = TadabborAdapter(tadabbors?.result!![0].tadbrs)
                            }
                        }
                    }
                    // Runs after every response, whether it succeeded or not.
                    progress?.visibility = View.GONE
                }

            })
    }

    /**
     * An inner class, so rows can use the fragment's fonts, ayahTV, popup and ctx.
     */
    inner class TadabborAdapter(tadabbors: ArrayList<Tadabbor>): RecyclerView.Adapter<TadabborAdapter.TadabborHolder>() {
        private var tadabbors: ArrayList<Tadabbor>?=null
        init {
            this.tadabbors = tadabbors
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TadabborHolder {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.row_tadabbor, parent, false)
            return TadabborHolder(v)
        }

        override fun onBindViewHolder(holder: TadabborHolder, position: Int) {
            val v=holder.itemView
            val item: Tadabbor = tadabbors!![position]
            // The texts are set in a posted runnable, so they land on a later UI-thread pass; the
            // share listener below is attached at once.
            v.post {
                v.findViewById<JustifiedTextView>(R.id.tadabborTV)!!.let {
                    it.typeface = tadabborTypeFace
                    it.text = "${convertStringNum(item.tadbr)}\n"
                }
                v.findViewById<TextView>(R.id.takhregTV)!!.let {
                    it.text = item.takhreg
                }
            }
            v.findViewById<ImageView>(R.id.shareTadIV)
                .setOnClickListener {
                    // On Q and above, the ayah text, tadbr and takhreg are shared as text joined
                    // by newlines; below Q, an image is built through the popup.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        Tools.shareText(ayahTV?.text.toString()+"\n"+item.tadbr+"\n"+item.takhreg,ctx!!)
                    else
                    showPopup(item.tadbr,item.takhreg)
                }
        }
        /**
         * Replaces each digit 0 through 9 in turn with its converted form, so "12" has every "1"
         * replaced and then every "2"; a null input stays null and the !! throws.
         */
        fun convertStringNum(s1: String?): String {
            var s1 = s1
            for (i in 0..9) {
                s1 = s1?.replace("" + i, Tools.convertNumToArabic("" + i,false), ignoreCase = false)
            }
            return s1!!
        }
        /**
         * Counts the list passed to the constructor.
         */
        override fun getItemCount(): Int {
            return tadabbors!!.size
        }

        inner class TadabborHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        }

        //show share popup
        fun showPopup(tadabbor: String?,author:String?) {
            // Nothing happens when popup is null; the popup is shown first so that its layout is
            // measured before the capture in post.
            if(popup!=null) {
                popup!!.show()
                val storageDir: File =
                    File(
                        Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES
                        ), "TadabborQuran"
                    )
                // A failed mkdirs is only logged; createNewFile below then raises the IOException
                // that the catch handles.
                if (!storageDir.exists()) {
                    if (!storageDir.mkdirs()) {
                        Log.i("TAG", "Can't create directory to save the image")
                    }
                }
                //store the generated image
                val path: String =
                    storageDir.path + File.separator + System.currentTimeMillis() + ".png"
                // The name is the current time in milliseconds plus ".png", so repeated shares
                // produce separate files.
                val imageFile = File(path)

                // The tadbr is trimmed before display; takhreg fills the author field.
                popup!!.findViewById<AppCompatTextView>(R.id.tadabborShareTV)!!.text =
                    tadabbor?.trim()
                popup!!.findViewById<AppCompatTextView>(R.id.tadabborShareTV)!!.typeface =
                    tadabborTypeFace
                popup!!.findViewById<TextView>(R.id.tadabborshareAyahTV)!!.text =
                    ayahTV?.text.toString()
                popup!!.findViewById<TextView>(R.id.tadabborshareAyahTV)?.typeface = face
                popup!!.findViewById<AppCompatTextView>(R.id.authorShareTV)!!.text = author
                // Posted so the capture runs after the new texts are laid out; the file is written
                // and shared inside this runnable, not when showPopup returns.
                popup!!.findViewById<ConstraintLayout>(R.id.taddaborShareLyt)!!.post {
                val popUpV = popup!!.findViewById<ConstraintLayout>(R.id.taddaborShareLyt)!!
                val bitmap = getBitmapFromView(popUpV)
                try {
                    imageFile.createNewFile()
                    val outputStream = FileOutputStream(imageFile)
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                    outputStream.flush()
                    outputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    Log.i("TAG", "There was an issue saving the image.")
                    // Nothing was saved, so there is nothing to scan or share.
                    popup!!.dismiss()
                    return@post
                }
                // The scan makes the new file visible to media apps; sharing uses a content URI
                // whose authority must match a FileProvider declared for the app.
                scanGallery(ctx!!, imageFile.absolutePath)
                val i = Intent(Intent.ACTION_SEND)
                i.putExtra(
                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        ctx!!,
                        "com.garnenex.android.provider",
                        imageFile
                    )
                )
                // Without this grant, the receiving app could not read the content URI.
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                i.type = "image/png"
                startActivity(i)
                popup!!.dismiss()
            }
            }
        }

        /**
         * Creates a bitmap the size of the view, then draws the view's background, or white when
         * it has none, before the view itself; a zero width or height makes createBitmap throw.
         */
        fun getBitmapFromView(view: View): Bitmap {
            val returnedBitmap = Bitmap.createBitmap(
                view.width,
                view.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(returnedBitmap)
            val bgDrawable = view.background
            if (bgDrawable != null) bgDrawable.draw(canvas) else canvas.drawColor(Color.WHITE)
            view.draw(canvas)
            return returnedBitmap
        }

        fun scanGallery(context: Context, path: String?) {
            try {
                // Null MIME types let the scanner infer the type from the file; the completion
                // callback is empty.
                MediaScannerConnection.scanFile(context, arrayOf(path), null,
                    MediaScannerConnection.OnScanCompletedListener { _, _ ->

                    })
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("TAG", "There was an issue scanning gallery.")
            }
        }
    }
    /**
     * No title, full width, height that wraps its content, and a transparent window background, so
     * only the layout's own drawing shows.
     */
    private fun initSharePopup() {
        popup = Dialog(ctx!!)
        popup!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        popup!!.setContentView(R.layout.layout_share_tadabbor)
        popup!!.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        popup!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
    /**
     * Gson fills these fields by name from the response JSON.
     */
    data class Result(
        val id: Int = 0,
        val originalText: String? = null,
        val ayaNumber: Int = 0,
        val tadbrs: ArrayList<Tadabbor>
    )

    /**
     * The root of the parsed response; result may be absent, which leaves it null.
     */
    data class Tadabbors(
        val id: Int = 0,
        val arSuraName: String? = null,
        val result: ArrayList<Result>? = null
    )

    /**
     * One list row: tadbr is the displayed and shared text, and takhreg fills the second text view
     * and the popup's author field.
     */
    data class Tadabbor(
        val tadbr: String? = null,
        val takhreg: String? = null
    )

}
