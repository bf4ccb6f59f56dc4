/*
 * Shows a searchable list of suras in a dialog and reports the chosen sura's start page through
 * sendPage. The list is read from a bundled CSV asset in onCreate, before any view exists, so the
 * adapter built in onCreateView finds suraList already filled. Text typed in the search field runs
 * the adapter's filter, which swaps the adapter's displayed list when results are published; an
 * empty query shows the shared suraList again. Tapping a row sends the page and dismisses the
 * dialog, and onDestroy clears the list.
 */
package com.garnenex.android.fragments.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garnenex.android.R
import com.garnenex.android.utils.Tools

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.Locale

class SuraListFragment : BaseDialogFragment() {

    private var suraRV: RecyclerView? = null
    private var searchET: EditText? = null
    private var progressBar: ProgressBar? = null
    private var headerTV: TextView? = null
    /**
     * Filled once in onCreate, in CSV row order; the adapter's suras points at this same list
     * whenever no query narrows it.
     */
    private var suraList: ArrayList<SuraModel>? = null
    /**
     * Latest text from searchET, replaced on every text change.
     */
    private var search: String? = null

    private var type: String? = null
    private var suraAdapter: SuraAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        suraList = ArrayList()
        var reader: BufferedReader? = null
        try {
            var inputStream = ctx?.assets?.open("moshuf_sura_list.csv")
            reader = BufferedReader(
                InputStreamReader(
                    inputStream!!
                )
            )
            // Every line is parsed as data, the first line included, and i numbers the rows from
            // 1, so the third row gets number 3.
            var line: String? = reader.readLine()
            var i = 1
            while (line != null) {
                // Each row: sura name index, ayah count, start page
                var values = line.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // values[0] is a 1-based index into R.array.sura_names, not the name text; the
                // adapter resolves it when binding.
                var suraName = Integer.parseInt(values[0])
                var ayahs = Integer.parseInt(values[1])
                var page = Integer.parseInt(values[2])
                var suraModel = SuraModel(suraName, ayahs, page, i)
                suraList!!.add(suraModel)
                i++
                line = reader.readLine()
            }
        } catch (e: IOException) {

        } finally {
            // Closing in finally releases the asset stream whether the loop finished or an
            // IOException was swallowed.
            reader?.close()
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_sura_index, container, false)
        // Keeps the keyboard hidden when the dialog opens, so it does not appear for the search
        // field until the user taps it.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Order matters: initViews needs suraRV from bindViews, and handleListener needs both
        // searchET and the adapter that initViews creates.
        bindViews(view)
        initViews()
        handleListener()
        return view
    }

    private fun handleListener() {
        searchET!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search = s.toString()
                // Empty text is filtered as "", which publishes the full suraList and so undoes an
                // earlier narrowing.
                if (TextUtils.isEmpty(search) || suraList == null) {
                    suraAdapter!!.filter.filter("")
                } else {
                    try {
                        suraAdapter!!.filter.filter(search)
                    } catch (ex: NullPointerException) {

                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(mEdit: Editable) {
            }
        })
    }

    private fun bindViews(v: View) {
        suraRV = v.findViewById(R.id.suraRV)
        searchET = v.findViewById(R.id.searchET)
        progressBar = v.findViewById(R.id.progressBar)
        headerTV = v.findViewById(R.id.headerTV)
    }

    private fun initViews() {
        setSuraAdapter()
    }

    private fun setSuraAdapter() {
        // Hidden at once because the list was already loaded in onCreate, so nothing is left to
        // wait for.
        progressBar?.visibility = View.GONE
        suraAdapter = SuraAdapter()
        suraRV?.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        suraRV?.adapter = suraAdapter
    }

    override fun onDestroy() {
        super.onDestroy()
        // Since suras usually shares this list, clearing it also empties what the adapter shows
        // before the notify.
        suraList?.clear()
        suraAdapter?.notifyDataSetChanged()
        suraRV = null
    }


    /**
     * One CSV row: name is a 1-based index into sura_names, page is the sura's start page and
     * number is its 1-based row position.
     */
    data class SuraModel(
        val name: Int,
        val ayahNum: Int,
        val page: Int,
        val number: Int
    )

    private inner class SuraAdapter : RecyclerView.Adapter<SuraAdapter.SuraHolder>(),
        Filterable {
        /**
         * Resource names are fetched once at construction; suras starts out as the same object as
         * suraList.
         */
        var name: Array<String>?
        var suras: ArrayList<SuraModel>?

        init {
            name = ctx?.resources?.getStringArray(R.array.sura_names)
            suras = suraList
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuraHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_sura, parent, false)
            return SuraHolder(v)
        }

        override fun onBindViewHolder(suraHolder: SuraHolder, position: Int) {
            val model: SuraModel = suras!![position]

            // Shifts the 1-based index to the array's 0-based one, so model.name 1 reads name[0].
            suraHolder.suraNameTV.text = name!![model.name - 1]

            suraHolder.ayahNumbersTV.text = Tools.convertNumToArabic(model.ayahNum.toString(), false)
            suraHolder.pageTV.text = Tools.convertNumToArabic(model.page.toString(), false)


            suraHolder.suraLayout.setOnClickListener {
                // Sends the start page minus one, so a sura starting on page 3 sends 2.
                sendPage?.sendNum(model.page - 1)
                dialog?.dismiss()
            }
        }

        override fun getItemCount(): Int {
            return suras!!.size
        }

        /** One filter for every query, so its results are published in the order typed. */
        private var suraFilter: Filter? = null

        override fun getFilter(): Filter {
            // The first call builds the Filter and stores it via also; later calls return the
            // stored instance.
            return suraFilter ?: object : Filter() {
                override fun performFiltering(charSequence: CharSequence): FilterResults {
                    val charString = charSequence.toString()

                    // An empty query gives the full suraList instead of building a copy. suras
                    // itself is swapped only in publishResults, on the main thread.
                    val filtered = if (charString.isEmpty()) {
                        suraList
                    } else {
                        // Scans suraList, not the current suras, so each query starts from the
                        // full list rather than from the previous result.
                        val filteredList = ArrayList<SuraModel>()
                        for (row in suraList!!) {
                            // A row is kept when its resource name contains the query lowercased
                            // with the default locale; typing "Ba", for example, is tested as
                            // "ba".
                            if (name!![row.name - 1].contains(charString.lowercase(Locale.getDefault()))
                            ) {
                                filteredList.add(row)
                            }
                        }
                        filteredList
                    }
                    val filterResults = FilterResults()
                    filterResults.values = filtered
                    return filterResults
                }

                override fun publishResults(
                    charSequence: CharSequence,
                    filterResults: FilterResults
                ) {
                    // Becomes either a new filtered list or, for an empty query, suraList itself,
                    // so the two share one object again.
                    suras = filterResults.values as ArrayList<SuraModel>
                    notifyDataSetChanged()
                }
            }.also { suraFilter = it }
        }

        /**
         * Looks up the row's views once per inflated row, so binding does not repeat findViewById.
         */
        internal inner class SuraHolder(view: View) : RecyclerView.ViewHolder(view) {
            var suraNameTV: TextView = view.findViewById(R.id.suraNameTV)
            var ayahNumbersTV: TextView = view.findViewById(R.id.ayahNumbersTV)
            var pageTV: TextView = view.findViewById(R.id.pageTV)
            var ayahNumbersTV1: TextView = view.findViewById(R.id.ayahNumbersTV1)
            var pageTV1: TextView = view.findViewById(R.id.pageTV1)
            var suraLayout: LinearLayout = view.findViewById(R.id.suraLayout)
            var pageLayout: LinearLayout = view.findViewById(R.id.pageLayout)
            var arrowImg: ImageView = view.findViewById(R.id.arrowImg)
        }
    }

    companion object {
        var TAG_QURAN_LIST = "SuraListFragment"

        /**
         * Takes no arguments, because all the data comes from the asset read in onCreate.
         */
        fun newInstance(): SuraListFragment {
            return SuraListFragment()
        }
    }
}
