/*
 * Lists the read marks in a full-screen dialog that reuses the search layout, with its progress
 * bar hidden and its title set from menu_items. loadMarks reads the marks from the database and
 * attaches a new MarkAdapter. The adapter reads the fragment's marks field directly. Tapping a row
 * sends the ayah's page through sendPage and dismisses the dialog. Delete removes the mark from
 * the database and calls loadMarks again, so the list is read afresh after each change.
 */
package com.garnenex.android.fragments.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garnenex.android.R
import com.garnenex.android.models.Ayah
import com.garnenex.android.utils.Tools

/**
 * The read marks: each marked ayah with its sura name, number and text. A tap moves the reader to
 * the ayah's page, and a mark can be deleted.
 */
class MarkFragment : BaseDialogFragment() {
    /**
     * Replaced as a whole by each loadMarks. Because the adapter indexes this field, the list on
     * screen always matches the last read.
     */
    private var marks = ArrayList<Ayah>()
    private var marksRV: RecyclerView? = null
    private var noResultLayout: View? = null

    companion object {
        const val TAG_MARK = "MarkFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_search, container, false)
        marksRV = view.findViewById(R.id.ayahRV)
        noResultLayout = view.findViewById(R.id.noResultLayout)
        view.findViewById<View>(R.id.progressBar).visibility = View.GONE
        view.findViewById<TextView>(R.id.detailsTV).text = resources.getStringArray(R.array.menu_items)[7]
        view.findViewById<View>(R.id.backImg).setOnClickListener { dismiss() }
        // The layout manager is set before loadMarks attaches the adapter, so the first load can
        // lay out rows at once.
        marksRV?.layoutManager = LinearLayoutManager(ctx, RecyclerView.VERTICAL, false)
        loadMarks()
        return view
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart, when the dialog's window exists, and widens it to the whole screen in
        // both directions.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Opens the database, reads and closes it again. An empty result shows noResultLayout instead
     * of rows. A new adapter is attached each time rather than notifying the old one, so a deleted
     * row disappears and positions start over.
     */
    private fun loadMarks() {
        val databaseAccess = ctx!!.databaseAccess!!
        databaseAccess.open()
        marks = databaseAccess.getReadValues()
        databaseAccess.close()
        noResultLayout?.visibility = if (marks.isEmpty()) View.VISIBLE else View.GONE
        marksRV?.adapter = MarkAdapter()
    }

    private inner class MarkAdapter : RecyclerView.Adapter<MarkAdapter.MarkHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MarkHolder {
            return MarkHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_mark, parent, false))
        }

        override fun getItemCount(): Int = marks.size

        override fun onBindViewHolder(holder: MarkHolder, position: Int) {
            val ayah = marks[position]
            // suraNum is 1-based and the sura_names array is 0-based, so sura 2 is read at index
            // 1.
            holder.suraTV.text = ctx!!.resources.getStringArray(R.array.sura_names)[ayah.suraNum - 1]
            // Passed without ayah-end brackets, so ayah 255 shows as "٢٥٥".
            holder.ayahNumTV.text = Tools.convertNumToArabic(ayah.ayahNum.toString(), false)
            holder.ayahTV.text = ayah.text
            holder.itemView.setOnClickListener {
                // pageNum is 1-based and SendPage takes a 0-based page, so page 50 is sent as 49.
                sendPage?.sendNum(ayah.pageNum - 1)
                dismiss()
            }
            holder.deleteTV.setOnClickListener {
                val databaseAccess = ctx!!.databaseAccess!!
                databaseAccess.open()
                databaseAccess.deleteReadItem(ayah.id)
                databaseAccess.close()
                // Re-reads the marks and attaches a new adapter, so positions held by other rows
                // are not reused.
                loadMarks()
            }
        }

        /**
         * Looks up the four views of a row once, when the row is created, so binding only sets
         * their text and listeners.
         */
        inner class MarkHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val suraTV: TextView = itemView.findViewById(R.id.suraTV)
            val ayahNumTV: TextView = itemView.findViewById(R.id.ayahNumTV)
            val ayahTV: TextView = itemView.findViewById(R.id.ayahTV)
            val deleteTV: TextView = itemView.findViewById(R.id.deleteTV)
        }
    }
}
