/*
 * Shows a dialog that fetches Mofser entries from the API when the network is online and lists
 * them in a RecyclerView. Each title is built by joining the entry's title with its sheikh names.
 * The inner adapter marks the row whose id matches the Mofser held by common's ayah helper. A row
 * tap hands the chosen Mofser to the host activity through SendMofser, stores it on common, then
 * closes the dialog. The callback is captured in onAttach, the list is filled only inside the
 * network callback, and onDestroy clears the list and drops the adapter.
 */
package com.garnenex.android.fragments.dialog.tafser

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.JsonElement
import com.garnenex.android.R
import com.garnenex.android.api.APIClient
import com.garnenex.android.fragments.dialog.BaseDialogFragment
import com.garnenex.android.models.Mofser
import com.garnenex.android.utils.Tools

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MofserFragment : BaseDialogFragment() {
    /**
     * Stays null until a successful response is parsed; the adapter reads it with !!, so the
     * adapter is attached only after this list exists.
     */
    private var mofsers: ArrayList<Mofser>? = null
    private var mofsersAdapter: MofsersAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The inflated view is captured by the request callback in initViews, which later sets the
        // RecyclerView on it.
        val view = inflater.inflate(R.layout.fragment_mofsers, container, false)
        initViews(view)
        handleListener(view)
        return view
    }


    private fun handleListener(v: View) {
        v.findViewById<ImageView>(R.id.closeImg).setOnClickListener {
            dialog!!.dismiss()
        }
    }

    private fun initViews(v: View) {
        v.findViewById<TextView>(R.id.headerTxt).text = getString(R.string.tafaser)
        // With no network no request is made, so the list is never filled and the pdView spinner
        // is not hidden by this code.
        if (Tools.isNetworkOnline(
                ctx
            )
        ) {
            APIClient.getClient().getMofserList().enqueue(object : Callback<JsonElement?> {
                override fun onResponse(call: Call<JsonElement?>, response: Response<JsonElement?>) {
                    if (response.isSuccessful) {
                        val res = response.body()!!.toString()
                        Log.d(TAG_MOFSERS, "res $res")
                        try {
                            mofsers = ArrayList()
                            val mainArray = JSONArray(res)
                            for (i in 0 until mainArray.length()) {
                                val obj = mainArray.getJSONObject(i)
                                // Every sheikh name is appended in array order, so title "A" with
                                // sheikhs "X" and "Y" becomes "A - X - Y", and an empty sheikh
                                // array leaves the title unchanged.
                                val sheikhArray = obj.getJSONArray("sheikh")
                                var title = obj.getString("title")
                                for (j in 0 until sheikhArray.length()) {
                                    val sheikhObj = sheikhArray.getJSONObject(j)
                                    val sheikhName = sheikhObj.getString("sheikhName")
                                    title = "$title - $sheikhName"
                                }
                                // A missing key throws JSONException, which ends the loop before
                                // the adapter is attached, so entries added so far are never
                                // shown.
                                mofsers!!.add(
                                    Mofser(
                                        title,
                                        obj.getInt("tafserTextId")
                                    )
                                )
                            }
                            // The adapter is made only once the list is complete, because its init
                            // reads common and getItemCount reads mofsers.
                            mofsersAdapter = MofsersAdapter()
                            val mLayoutManager = LinearLayoutManager(
                                ctx,
                                RecyclerView.VERTICAL,
                                false
                            )
                            v.findViewById<RecyclerView>(R.id.mofsersRV).layoutManager =
                                mLayoutManager
                            v.findViewById<RecyclerView>(R.id.mofsersRV).adapter =
                                mofsersAdapter
                        } catch (error: JSONException) {
                            Log.d(TAG_MOFSERS, error.toString())
                            error.printStackTrace()
                        }
                    } else {
                        /**
                         * handel error
                         */
                        try {
                            // The error body is logged; a body that is not a JSON object ends in a
                            // logged JSONException, and reading the body can throw IOException.
                            val errorBody = response.errorBody()!!.string()
                            Log.d(TAG_MOFSERS, "error $errorBody")
                            JSONObject(errorBody)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.d(TAG_MOFSERS, "error $e")
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    // The dialog may already be closed when the response arrives
                    view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
                }

                // A network failure only hides the spinner; the list stays null and no adapter is
                // attached.
                override fun onFailure(call: Call<JsonElement?>, t: Throwable) {
                    view?.findViewById<SpinKitView>(R.id.pdView)?.visibility = View.GONE
                }
            })
        }
    }

    /**
     * declare mofser callbacks
     */
    internal var sendMofser: SendMofser? = null

    /**
     * Implemented by the host activity to receive the Mofser chosen in the list.
     */
    interface SendMofser {
        fun sendData(mofser: Mofser)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the activity does not implement SendMofser, the cast fails, the exception is
            // swallowed and sendMofser keeps its previous value.
            sendMofser = activity as SendMofser?
        } catch (ignored: ClassCastException) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The list is cleared in place and the adapter dropped; neither is rebuilt unless a new
        // request succeeds.
        if (mofsers != null) mofsers!!.clear()
        mofsersAdapter = null
    }

    private inner class MofsersAdapter : RecyclerView.Adapter<MofsersAdapter.MofsersHolder>(),
        Filterable {
        /**
         * Set once in init; while null, no row shows the check mark.
         */
        private var currentMofser: Mofser? = null
        override fun getFilter(): Filter? {
            return null
        }

        inner class MofsersHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var nameTV: TextView
            var mofserRowLayout: LinearLayout
            var correctImg: ImageView

            init {
                nameTV = itemView.findViewById(R.id.nameTV)
                mofserRowLayout = itemView.findViewById(R.id.mofserRowLayout)
                correctImg = itemView.findViewById(R.id.correctImg)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MofsersHolder {
            val view = LayoutInflater.from(
                parent.context
            ).inflate(R.layout.row_mofser, parent, false)
            return MofsersHolder(view)
        }

        override fun onBindViewHolder(
            holder: MofsersAdapter.MofsersHolder,
            position: Int
        ) {
            val mofser = mofsers!![position]
            // Both branches set visibility because holders are recycled, so a reused row would
            // otherwise keep a stale check mark.
            if (currentMofser != null && currentMofser!!.id == mofser.id) holder.correctImg.visibility =
                View.VISIBLE else holder.correctImg.visibility = View.GONE


            holder.nameTV.text = mofser.title
            // A tap passes the Mofser to the activity callback if one is set, then to common, and
            // then closes the dialog.
            holder.mofserRowLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    try {
                        if (sendMofser != null) sendMofser!!.sendData(mofser)
                    } catch (e: NullPointerException) {
                        if (common != null) common!!.setMofser(mofser)
                    }
                    if (common != null) common!!.setMofser(mofser)
                    if (dialog != null) dialog!!.dismiss()
                }
            })
        }

        override fun getItemCount(): Int {
            return mofsers!!.size
        }

        init {
            // Only a non-null value from the whole chain is taken, so any null link leaves
            // currentMofser null.
            common?.getAyah()?.ayahHelper?.mofser?.let { currentMofser = it }
        }
    }

    companion object {
        /**
         * Log tag shared by every log call in the request callback.
         */
        var TAG_MOFSERS = "mofsersDialogFragment"
    }
}
