/*
 * Shows the home menu as a vertical RecyclerView built from three parallel resource arrays holding
 * titles, details and icons, and passes a tapped row's one-based position to the host activity's
 * clickCat. Items are built once into a fragment field, so a view rebuilt after returning from the
 * back stack reuses them. The inner adapter reads that list directly and binds fonts, Glide-loaded
 * icons, text and click listeners for each row.
 */
package com.garnenex.android.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garnenex.android.R

/**
 * Each access calls findViewById again, since nothing is cached, and resolves against whatever
 * view it is called on.
 */
private val View.mainRV get() = findViewById<RecyclerView>(R.id.mainRV)
private val View.mainIV get() = findViewById<ImageView>(R.id.mainIV)
private val View.titleTV get() = findViewById<TextView>(R.id.titleTV)
private val View.detailsTV get() = findViewById<TextView>(R.id.detailsTV)
private val View.mainItemLyt get() = findViewById<View>(R.id.mainItemLyt)
private val View.bottomSpace11 get() = findViewById<View>(R.id.bottomSpace11)

class MainFragment : BaseFragment() {
    var mainItems = ArrayList<MainItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        // This guard keeps a repeated onCreateView from appending the items a second time.
        if(mainItems.size == 0)
            initData()

        initViews(view)

        return view
    }

    companion object {
        const val MAIN_FRAGMENT = "main"

        fun newInstance() =
            MainFragment()
    }

    private fun initData() {
        val titles = resources.getStringArray(R.array.main_items)
        val details = resources.getStringArray(R.array.main_items_details)

        // The array is sized by the title count, so the details array needs at least that many
        // entries or details[i] throws.
        val listIcon = IntArray(titles.size)
        val icons = resources.obtainTypedArray(R.array.main_icons)
        for (i in listIcon.indices) {
            listIcon[i] = icons.getResourceId(i, 0)
        }
        // Recycle only after every getResourceId call, because the typed array cannot be read
        // afterwards.
        icons.recycle()

        //initialise items data
        for (i in titles.indices) {
            mainItems.add(MainItem(titles[i], listIcon[i], details[i]))
        }
    }

    private fun initViews(v: View?) {
        ctx?.showHeader()
        ctx?.headerTV?.text = resources.getString(R.string.main)
        val layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        v?.mainRV?.layoutManager = layoutManager
        v?.mainRV?.adapter = MainAdapter()
    }



    data class MainItem(val title: String, val icon: Int, val details: String)

    inner class MainAdapter : RecyclerView.Adapter<MainAdapter.MainHolder>() {
        /**
         * Fonts are assigned in onCreateViewHolder, which runs before a new holder is first bound.
         */
        private var detailsTypeface: Typeface? = null
        private var titleTypeface: Typeface? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MainHolder {
            detailsTypeface = ResourcesCompat.getFont(activity!!, R.font.calf)
            titleTypeface = ResourcesCompat.getFont(activity!!, R.font.sakkal_majalla)
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_main, parent, false)
            return MainHolder(view)
        }

        override fun getItemCount(): Int {
            return mainItems.size
        }

        override fun onBindViewHolder(holder: MainHolder, position: Int) {
            val itemView = holder.itemView

            val item = mainItems[position]

            Glide.with(activity!!)
                    .load(item.icon)
                    .centerInside()
                    .into(itemView.mainIV)

            itemView.titleTV.typeface = titleTypeface
            itemView.titleTV.text = item.title

            itemView.detailsTV.typeface = detailsTypeface
            itemView.detailsTV.text = item.details

            // A new listener on each bind replaces the one left over from the holder's previous
            // row.
            itemView.mainItemLyt.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The position is captured at bind time and shifted by one, so the first row
                    // reports 1.
                    ctx?.clickCat(position + 1)
                }
            })

            // Only the fifth row (index 4) shows the spacer, and setting GONE otherwise clears it
            // on recycled holders.
            itemView.bottomSpace11.visibility = if (position == 4) View.VISIBLE else View.GONE
        }

        inner class MainHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }
}
