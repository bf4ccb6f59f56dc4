/*
 * Shows a dialog that lists reciters fetched from a remote JSON endpoint, lets the user narrow
 * them by name, and lets the user pick one. Opening the view binds the widgets, sets the header
 * and starts the network request. The response is parsed with Gson, rows whose completion flag is
 * not "Yes" are dropped, and the adapter is attached to the RecyclerView. Two lists are kept: the
 * adapter's recitationsList holds every loaded item, while recitations is what rows are drawn from
 * and is replaced by each filter result. Tapping a row stores the choice through common, tells the
 * host activity through ChangeRec when the choice changed, and closes the dialog.
 */
package com.garnenex.android.fragments.dialog

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.garnenex.android.R
import com.garnenex.android.api.APIClient
import com.garnenex.android.api.APIInterface
import com.garnenex.android.models.Recitation
import com.garnenex.android.utils.Tools
import de.hdodenhof.circleimageview.CircleImageView
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RecListFragment : BaseDialogFragment() {
    internal var changeRec: ChangeRec? = null
    /**
     * Rows are drawn from this list. It starts as the same instance the adapter keeps as
     * recitationsList, and each filter result replaces it, so after a search it may be a smaller
     * copy. An empty query puts the full list back.
     */
    var recitations: ArrayList<Recitation>? = null

    var layoutManager: LinearLayoutManager? = null
    private var recitationsAdapter: RecitationsAdapter? = null

    var progress: ProgressBar? = null
    var recitationsRV: RecyclerView? = null
    private var searchET: EditText? = null
    private var headerTxt: TextView? = null
    private var closeImg: ImageView? = null

    private val TAG_BASE_RECITATION = "RecitationsBase"
    /**
     * Latest search text. It is kept so that a response arriving after the user has typed can
     * re-apply the same filter.
     */
    private var search: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        recitations = ArrayList()
        layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        // Must come after recitations is set above, because the adapter's recitationsList captures
        // that list instance when the adapter is constructed.
        recitationsAdapter = RecitationsAdapter()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_recitations, container, false)

        // keep the keyboard hidden when the dialog opens
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Order matters. Views are looked up first, since initViews writes the header and starts
        // the request whose callback uses recitationsRV and progress, and handleListener needs
        // searchET.
        bindViews(v)
        initViews()
        handleListener()

        return v
    }

    private fun handleListener() {
        searchET?.addTextChangedListener(object : TextWatcher {
            // Runs on every edit. A blank field filters with an empty string, which makes the
            // filter return the full list and so undoes any earlier narrowing.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                search = s.toString()
                if (!TextUtils.isEmpty(search) && recitations != null) {
                    recitationsAdapter?.filter?.filter(search)
                } else {
                    recitationsAdapter?.filter?.filter("")
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(mEdit: Editable) {

            }
        })
        closeImg?.setOnClickListener { v -> dialog?.dismiss() }
    }


    private fun initViews() {
        headerTxt?.text = ctx!!.getString(R.string.quraa)

        getRecitations()
    }

    private fun bindViews(v: View) {
        recitationsRV = v.findViewById(R.id.recitationsRV)
        progress = v.findViewById(R.id.progress)
        searchET = v.findViewById(R.id.searchET)
        headerTxt = v.findViewById(R.id.headerTxt)
        closeImg = v.findViewById(R.id.closeImg)
    }

    /**
     * Does nothing when Tools reports no network, so no request is sent and no callback runs.
     * Otherwise a Retrofit client is built on each call against APIClient.MP3QURAN_BASE_URL with a
     * Gson converter, and the call is queued so that the callback runs later.
     */
    fun getRecitations() {
        if (Tools.isNetworkOnline(ctx)) {
            val retrofit =
                Retrofit.Builder().baseUrl(APIClient.MP3QURAN_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
            val apiClient = retrofit.create(APIInterface::class.java)
            apiClient.getMp3QuranRecListVerse()
                .enqueue(object : Callback<JsonElement> {
                    override fun onResponse(
                        call: Call<JsonElement>,
                        response: Response<JsonElement>
                    ) {
                        if (response.isSuccessful) {
                            var res: String? = response.body()!!.toString()
                            Log.d(TAG_BASE_RECITATION, "res " + res!!)
                            // Narrows the body to its reciters_verse array. If the body is not an
                            // object or lacks that key, the JSONException is swallowed and res
                            // stays the whole body for Gson to parse.
                            try {
                                val dataObject = JSONObject(res)
                                val reciters = dataObject.getJSONArray("reciters_verse")
                                res = reciters.toString()
                            } catch (e: JSONException) {
                            }

                            val gson = Gson()

                            val collectionType = object : TypeToken<List<Recitation>>() {

                            }.type
                            // Items go into the adapter's full list, which a search typed before
                            // this response has swapped out of recitations.
                            recitations = recitationsAdapter?.recitationsList
                            recitations?.addAll(gson.fromJson<Any>(res, collectionType) as Collection<Recitation>)
                            // remove not completed rec audio
                            var i = recitations!!.size
                            // Walks from the end so that removeAt(i) only shifts items already
                            // visited. Each item first gets audio_url from audioUrl and
                            // is_completed from remove. It is kept only when that value equals
                            // "Yes" ignoring case, so "yes" stays and "No" is dropped.
                            while (--i >= 0) {
                                val recitation = recitations!![i]

                                recitations!![i].audio_url = recitation.audioUrl
                                recitations!![i].is_completed = recitation.remove
                                if (!recitations!![i].is_completed!!.equals("Yes", ignoreCase = true)) {
                                    recitations!!.removeAt(i)
                                }
                            }
                            // The adapter and layout manager are attached only once the data is
                            // in. getItemCount reads recitations, which at this point holds the
                            // loaded list.
                            recitationsRV?.layoutManager = layoutManager
                            recitationsRV?.adapter = recitationsAdapter
                            // Re-runs a query typed before the data arrived, so the shown rows
                            // match the search field.
                            if (!TextUtils.isEmpty(search)) recitationsAdapter?.filter?.filter(search)
                        } else {
                            try {
                                // The error body is read and logged. JSON and IO problems raised
                                // while doing so are caught and logged.
                                val error = response.errorBody()!!.string()
                                Log.d(TAG_BASE_RECITATION, "error " + error)
                                JSONObject(error)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                Log.d(TAG_BASE_RECITATION, "error " + e.toString())
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }

                        }
                        // The spinner is hidden after either branch, and onFailure hides it too,
                        // so every finished call ends with it gone.
                        progress?.visibility = View.GONE
                    }

                    override fun onFailure(
                        call: Call<JsonElement>,
                        t: Throwable
                    ) {
                        progress?.visibility = View.GONE
                    }
                })
        }
    }


    /**
     * Implemented by the host activity. confirmChange is called after a different recitation has
     * been stored.
     */
    interface ChangeRec {
        fun confirmChange()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A non-null activity that does not implement ChangeRec throws here and changeRec
            // stays null. In that case recClickResult skips confirmChange.
            changeRec = activity as ChangeRec?
        } catch (e: ClassCastException) {
        }

    }

    /**
     * Inner class, so it can read and replace the fragment's recitations and reach ctx, common,
     * changeRec and dialog.
     */
    inner class RecitationsAdapter : RecyclerView.Adapter<RecitationsAdapter.RecitationsHolder>(), Filterable {
        /**
         * Captured once at construction. It is the full loaded list, which the fetch adds to and
         * filtering only reads.
         */
        val recitationsList: ArrayList<Recitation>? = recitations

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecitationsHolder {
            val view: View = LayoutInflater.from(parent.context).inflate(
                R.layout.row_recitation, parent, false)

            return RecitationsHolder(view)
        }

        override fun onBindViewHolder(
            holder: RecitationsHolder,
            position: Int
        ) {
            val recitation: Recitation = recitations!![position]
            val recitationSaved: Recitation? = common?.getAyah()?.ayahHelper?.recitation
            try {
                // Shows the check mark when the row matches the saved recitation on id,
                // musshaf_type and rewaya, each compared ignoring case. These are
                // nullable-receiver equals calls, so null on both sides counts as equal.
                if (recitationSaved?.id.equals(recitation.id, ignoreCase = true)
                    && recitationSaved?.musshaf_type.equals(recitation.musshaf_type, ignoreCase = true)
                    && recitationSaved?.rewaya.equals(recitation.rewaya, ignoreCase = true)
                ) {
                    holder.correctImg.visibility = View.VISIBLE
                } else {
                    holder.correctImg.visibility = View.GONE
                }
            } catch (ignored: NullPointerException) {

            }

            holder.nameTV.text = recitation.name
            holder.rewaiaTV.text = " - " + recitation.rewaya + " - " + recitation.musshaf_type

            // Every row gets the same bundled drawable, and no per-reciter image is loaded.
            Glide.with(ctx!!)
                .load(R.drawable.ic_user)
                .into(holder.profileIV)

            holder.recitationLayout.setOnClickListener {
                recClickResult(recitation)
            }
        }
        /**
         * When the stored recitation's id differs from the tapped one, the new recitation is
         * stored and the activity is told. Tapping the recitation already stored changes nothing,
         * and the dialog closes either way.
         */
        fun recClickResult(recitation: Recitation) {
            if (common?.getRec()?.id != recitation.id) {
                common?.setRec(recitation)
                changeRec?.confirmChange()
            }

            dialog?.dismiss()
        }

        override fun getItemCount(): Int {
            // Counts the displayed list, so after a filter it reports only the matching rows.
            return recitations!!.size
        }

        /** One filter for every query, so its results are published in the order typed. */
        private var recitationsFilter: Filter? = null

        override fun getFilter(): Filter {
            return recitationsFilter ?: object : Filter() {
                // Runs on the Filter's worker thread. Matching is a case-insensitive substring
                // test on name: with the query "Ab", the name "Saab" matches because "saab"
                // contains "ab". An empty query returns the full list itself, not a copy.
                override fun performFiltering(constraint: CharSequence): FilterResults {
                    val charString = constraint.toString()

                    // Built on the filter's thread; recitations is swapped only in publishResults.
                    val filtered = if (charString.isEmpty()) {
                        recitationsList
                    } else {
                        val filteredList = ArrayList<Recitation>()
                        for (row in recitationsList!!) {
                            // search for recitation name
                            val recitationName = row.name
                            if (recitationName!!.lowercase().contains(charString.lowercase())) {
                                filteredList.add(row)
                            }
                        }

                        filteredList
                    }

                    val filterResults = FilterResults()
                    filterResults.values = filtered

                    return filterResults
                }

                override fun publishResults(constraint: CharSequence, results: FilterResults) {
                    // Runs on the main thread. It swaps the displayed list and redraws every row.
                    recitations = results.values as ArrayList<Recitation>
                    notifyDataSetChanged()
                }
            }.also { recitationsFilter = it }
        }

        /**
         * Looks up each row's views once, when the row is inflated, so onBindViewHolder can reuse
         * them on every bind.
         */
        inner class RecitationsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal val nameTV: TextView = itemView.findViewById(R.id.nameTV)
            internal val rewaiaTV: TextView = itemView.findViewById(R.id.rewaiaTV)

            internal val profileIV: CircleImageView = itemView.findViewById(R.id.profileIV)

            internal val correctImg: ImageView = itemView.findViewById(R.id.correctImg)
            internal val recitationLayout: LinearLayout = itemView.findViewById(R.id.recitationLayout)

        }
    }

    companion object {

        var TAG_RECITATIONS = "RecListFragment"
    }
}
