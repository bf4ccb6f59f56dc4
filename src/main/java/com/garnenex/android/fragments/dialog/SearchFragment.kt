/*
 * Shows, in a full-screen dialog, the ayahs whose text matches the search string passed in the
 * "ayah_text" argument. onCreateView binds the views, then initViews attaches an adapter over an
 * empty list and runs the database query on an io thread. Back on the main thread, the success
 * callback hides the progress bar, writes the header and attaches a new adapter over the list the
 * query stored. Tapping a result sends its page, moved down by one, through sendPage and closes
 * the dialog, and onDestroyView disposes a query that is still pending.
 */
package com.garnenex.android.fragments.dialog

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garnenex.android.R
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.models.Ayah
import com.garnenex.android.utils.Tools

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class SearchFragment : BaseDialogFragment() {


    private var ayahRV: RecyclerView? = null
    private var ayahAdapter: SearchResultAdapter? = null
    private var noResultLayout: LinearLayout? = null
    /**
     * Shared by the query and the adapter; the background callable replaces this list rather than
     * filling it, so the adapter only sees results once a new adapter is attached.
     */
    private var ayahs: ArrayList<Ayah>? = null
    private var translations: ArrayList<String>? = null
    private var detailsTV: TextView? = null
    private var text: String? = null
    /**
     * These four values go to getAyah as filters; initViews resets all of them to 0 before the
     * query.
     */
    private var sura: Int = 0
    private var juza: Int = 0
    private var page: Int = 0
    private var hizb: Int = 0

    private var layoutManager: LinearLayoutManager? = null
    private var closeImg: ImageView? = null
    private var progress: ProgressBar? = null
    /**
     * Handle of the running search, kept so that onDestroyView can dispose it.
     */
    private var query: Disposable? = null

    companion object {

        var TAG_SEARCH = "SearchFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_search,container,false)
        bindViews(view)
        initViews()
        return view
    }

    private fun bindViews(v: View) {
        ayahRV = v.findViewById(R.id.ayahRV)
        detailsTV = v.findViewById(R.id.detailsTV)
        noResultLayout = v.findViewById(R.id.noResultLayout)
        closeImg = v.findViewById(R.id.backImg)
        progress = v.findViewById(R.id.progressBar)
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            // The window is stretched to fill the screen in onStart, where the dialog's window
            // already exists.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    private fun initViews() {

        sura = 0
        juza = 0
        page = 0
        hizb = 0
        val args = arguments
        text = args?.getString("ayah_text")
        ayahs = ArrayList()
        translations = ArrayList()

        // An adapter is attached at once so the list has one while the query runs; until then it
        // reads the empty list made above.
        ayahAdapter = SearchResultAdapter()
        layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        ayahRV!!.layoutManager = layoutManager
        ayahRV!!.adapter = ayahAdapter

        val databaseAccess = DatabaseAccess.getInstance(ctx!!, null)
        query = Observable.fromCallable {
            common?.getAyah()
            //Background work here
            databaseAccess.open()
            // When the argument is missing, text!! throws here, and the error callback handles it.
            ayahs = databaseAccess.getAyah(sura, juza, page, hizb, text!!)
            databaseAccess.close()
            // The callable must return a non-null value for RxJava, so true only signals that the
            // work is done.
            true
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
            //success here
            progress!!.visibility = View.GONE
            // A fresh adapter and layout manager make the RecyclerView bind again against the list
            // the query just stored.
            ayahAdapter = SearchResultAdapter()
            layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
            ayahRV!!.layoutManager = layoutManager
            ayahRV!!.adapter = ayahAdapter

            val resultsCount = ayahs!!.size
            // Header is the quoted query plus the count, e.g. text "رحمة" with 3 results gives
            // "رحمة" -  followed by 3 passed through convertNumToArabic.
            detailsTV!!.text = " \"" + text + "\" - " + Tools.convertNumToArabic(resultsCount.toString(), false)

            // With no matches, the no-result layout is shown while the header still reports a
            // count of zero.
            if (ayahs!!.size == 0) {
                noResultLayout!!.visibility = View.VISIBLE
            }
        }, {
            // A failed query (no "ayah_text" argument, a database error) only ends the wait.
            progress?.visibility = View.GONE
        })

        closeImg?.setOnClickListener {
            dialog!!.dismiss()
        }
    }

    /** A query still running when the dialog goes touches no detached view. */
    override fun onDestroyView() {
        super.onDestroyView()
        query?.dispose()
    }

    /**
     * Walks the string by code point and returns true at the first one in 0x0600..0x06E0, so "abc
     * ب" gives true and "" gives false. Stepping by charCount moves past a surrogate pair in one
     * step.
     */
    fun isProbablyArabic(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val c = s.codePointAt(i)
            if (c in 0x0600..0x06E0)
                return true
            i += Character.charCount(c)
        }
        return false
    }

    private inner class SearchResultAdapter : RecyclerView.Adapter<SearchResultAdapter.SearchResultHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_search_result, parent, false)
            return SearchResultHolder(view)
        }

        override fun onBindViewHolder(holder: SearchResultHolder, position: Int) {

            val ayah = ayahs!![position]
            holder.ayahTV.text = Html.fromHtml(ayah.text)
            holder.ayahNumTV.text = Tools.convertNumToArabic(ayah.ayahNum.toString(), false)
            // The sura_names array is zero-based while suraNum starts at 1, so suraNum 2 reads
            // index 1.
            val suraName = ctx!!.resources.getStringArray(R.array.sura_names)[ayah.suraNum.minus(1)]
            holder.suraTV.text = "سورة $suraName"


            holder.ayahTranslationTV.visibility = View.GONE

            holder.resultsLayout.setOnClickListener {
                // The page is sent minus one, so an ayah on pageNum 5 sends 4.
                sendPage?.sendNum(ayah.pageNum.minus(1))
                dialog?.dismiss()
            }


        }

        override fun getItemCount(): Int {
            // The count follows whatever list the ayahs field holds when RecyclerView asks.
            return ayahs?.size!!
        }

        inner class SearchResultHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var ayahTV: TextView = itemView.findViewById(R.id.ayahTV)
            var ayahNumTV: TextView = itemView.findViewById(R.id.ayahNumTV)
            var suraTV: TextView = itemView.findViewById(R.id.suraTV)
            var resultsLayout: LinearLayout = itemView.findViewById(R.id.resultsLayout)
            var ayahTranslationTV: TextView = itemView.findViewById(R.id.ayahTranslationTV)
        }
    }
}
