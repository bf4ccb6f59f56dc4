/*
 * Supplies a fixed palette of sixteen colour strings to a list or grid, drawing each as a swatch
 * and marking the one equal to the background stored in CommonClass. Tapping a swatch stores its
 * colour through common.setBackground and calls notifyDataSetChanged, so the visible swatches are
 * rebuilt and the mark moves. When the change goes to or from "#000000" it also sets refresh on
 * the host, so ctx must be a SettingActivity.
 */
package com.garnenex.android.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.garnenex.android.R
import com.garnenex.android.activities.SettingActivity
import com.garnenex.android.utils.CommonClass

class ColorAdapter(private var ctx: Context, private var common: CommonClass, private var refresh : Boolean) : BaseAdapter() {
    //----------------------------------------------------------------------------------------------
    private val inflater: LayoutInflater = LayoutInflater.from(ctx)
    /**
     * Array order fixes the positions: index i is item i, its id and its view. Each string must
     * parse with Color.parseColor.
     */
    private val colors = arrayOf(
        "#FDFFC8",
        "#FFE9BC",
        "#FFF5E0",
        "#FFFFFF",
        "#C5F3C3",
        "#B1D59C",
        "#D2EEC4",
        "#EAF9E7",
        "#99BCF9",
        "#98A2FF",
        "#A9AEF2",
        "#CFDCFB",
        "#000000",
        "#808080",
        "#A9A9A9",
        "#C0C0C0" )


    //----------------------------------------------------------------------------------------------
    override fun getCount(): Int {
        return colors.size
    }
    //----------------------------------------------------------------------------------------------
    override fun getItem(i: Int): Any {
        // Returns the hex string itself, not a parsed colour int.
        return colors[i]
    }
    //----------------------------------------------------------------------------------------------
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }
    //----------------------------------------------------------------------------------------------
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val view: View? = inflater.inflate(R.layout.item_color, null)
        val color = colors[position]
        (view?.findViewById<ImageView>(R.id.backColor)?.background as GradientDrawable).setColor(Color.parseColor(color))
        Log.d("done1521","pos = $position color = $color")
        // Compared as plain strings, so a stored background in another case or format marks no
        // swatch.
        if(common.getBackground() == color) view?.findViewById<View>(R.id.selectedColor)?.visibility = View.VISIBLE else view?.findViewById<View>(R.id.selectedColor)?.visibility = View.INVISIBLE
        view?.setOnClickListener {
            Log.d("done1521","pos = $position color = $color")
            // Sets refresh only when exactly one side of the change is "#000000". For example,
            // "#FFFFFF" to "#000000" sets it, "#000000" to "#000000" does not, and "#FFFFFF" to
            // "#FDFFC8" does not.
            if ((common.getBackground() == "#000000" || color == "#000000") && common.getBackground() != color) {
                (ctx as SettingActivity).refresh = true
            }
            // Stored before notifyDataSetChanged so the rebuilt views read the new value for their
            // selection mark.
            common.setBackground(color)
            notifyDataSetChanged()
        }
        return view
    }
    //----------------------------------------------------------------------------------------------
}
