/*
 * Shows a settings screen as a vertical list built from two parallel resource arrays: one gives
 * titles, the other gives icons. The second row carries a switch for the screen-lock preference,
 * and tapping the first row opens a colour-grid dialog. onCreate must run initData before
 * initViews, because the adapter reads the settings list and the CommonClass instance that
 * initData creates. On close, finish reports RESULT_OK only when refresh is true.
 */
package com.garnenex.android.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.garnenex.android.R
import com.garnenex.android.adapters.ColorAdapter
import com.garnenex.android.utils.CommonClass

class SettingActivity : BaseActivity() {
    /**
     * Filled once in initData. Each entry matches the adapter position with the same index.
     */
    private var settings: ArrayList<Setting> = ArrayList()
    /**
     * Read by finish to pick the result. ColorAdapter receives only its current Boolean value.
     */
    var refresh = false
    var common: CommonClass? = null

    /**
     * The switch flag decides whether the row shows the lock switch or hides it.
     */
    data class Setting(val title: String, val icon: Int, val switch: Boolean)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        initData()
        initViews()
        handleListener()
    }

    private fun initData() {
        common = CommonClass(this, null)

        val items =
            resources.getStringArray(R.array.setting_items)
        // Icons are looked up by title index, so setting_icons needs at least as many entries as
        // setting_items. An entry that is not a resource gives 0, the default passed to
        // getResourceId.
        val icons = IntArray(items.size)
        val iconArray = resources.obtainTypedArray(R.array.setting_icons)
        for (i in items.indices) {
            icons[i] = iconArray.getResourceId(i, 0)
        }
        // Frees the typed array. It must not be read after this call.
        iconArray.recycle()
        for (i in items.indices) {
            // Only the second item (screen lock) shows a switch
            if (i==1) {
                settings.add(Setting(items[i],icons[i], true))
            }else{
                settings.add(Setting(items[i],icons[i], false))
            }
        }
    }

    private fun handleListener() {
        findViewById<ImageView>(R.id.closeIV).setOnClickListener {
            finish()
        }
    }

    private fun initViews() {
        findViewById<ImageView>(R.id.logoIV).visibility = View.GONE
        findViewById<LinearLayout>(R.id.navLyt).visibility = View.GONE
        findViewById<ImageView>(R.id.closeIV).visibility = View.VISIBLE
        // Takes index 8, so menu_items must hold at least nine entries or this throws.
        findViewById<TextView>(R.id.titleTV).text =
            resources.getStringArray(R.array.menu_items)[8]

        val rvManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.myRV).layoutManager = rvManager
        findViewById<RecyclerView>(R.id.myRV).adapter = SettingAdapter()
    }

    override fun finish() {
        // For example, if refresh is false, no result is set and the caller sees the default
        // cancelled result.
        if (refresh) {
            setResult(RESULT_OK)
        }
        super.finish()
    }

    inner class SettingAdapter : RecyclerView.Adapter<SettingAdapter.SettingHolder>() {
        inner class SettingHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_setting, parent, false)
            return SettingHolder(v)
        }

        override fun onBindViewHolder(holder: SettingHolder, position: Int) {
            val v = holder.itemView
            val setting = settings[position]
            v.findViewById<TextView>(R.id.setTV).text = setting.title
            // The icon is a drawable resource id, loaded with the application context.
            Glide.with(applicationContext)
                .load(setting.icon)
                .centerInside()
                .into(v.findViewById<ImageView>(R.id.setIV))

            if (setting.switch) {
                v.findViewById<Switch>(R.id.setSwitch).visibility = View.VISIBLE
                // Throws if common is null. initData sets common before the adapter exists, so
                // this does not happen in normal use.
                v.findViewById<Switch>(R.id.setSwitch).isChecked = common?.getScreenIsLock() ?: throw NullPointerException()
                // Each toggle writes the new state straight to the stored lock setting.
                v.findViewById<Switch>(R.id.setSwitch).setOnCheckedChangeListener { _, isChecked ->
                    common?.setLockScreen(isChecked)
                }
            } else {
                v.findViewById<Switch>(R.id.setSwitch).visibility = View.GONE
            }

            v.setOnClickListener {
                // Only position 0 reacts to a click. Taps on every other row do nothing.
                when(position){
                    // First item opens the colour picker dialog
                    0 -> {
                        val dialog = Dialog(this@SettingActivity)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setContentView(R.layout.dialog_colors)
                        // Makes the dialog span the full screen width while its height fits the
                        // content.
                        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                        dialog.findViewById<GridView>(R.id.colorGrid)?.apply {
                            // refresh is passed by value as it stands when the row is tapped.
                            adapter = ColorAdapter(this@SettingActivity, common ?: throw NullPointerException(),
                                refresh
                            )
                        }

                        // A new dialog is built on every tap, so this check always passes.
                        if (!dialog.isShowing) {
                            dialog.show()
                        }
                    }
                }

            }

        }

        override fun getItemCount(): Int {
            // The row count follows the settings list, which equals the number of setting_items
            // entries.
            return settings.size
        }
    }
}
