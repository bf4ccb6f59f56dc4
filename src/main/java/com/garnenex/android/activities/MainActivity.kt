/*
 * Hosts one container that swaps between six tagged screens, a drawer menu built from resource
 * arrays, and a page pager that is set up ahead of time. onCreate must create databaseAccess and
 * common before initPager, because the pager adapter and the start page both depend on them. Each
 * shown tag is recorded in fragmentsStack, and onBackPressed walks back through that record.
 * Callbacks from dialogs and fragments (sendNum, confirmChange, sendData, clickMoshuf) find their
 * target with findFragmentByTag. For that to work, setActiveFragment must add each fragment under
 * its tag from the fragments array.
 */
package com.garnenex.android.activities

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.bumptech.glide.Glide
import com.duolingo.open.rtlviewpager.RtlViewPager
import com.google.android.material.navigation.NavigationView
import com.garnenex.android.R
import com.garnenex.android.adapters.MoshufPagerAdapter
import com.garnenex.android.database.DatabaseAccess
import com.garnenex.android.fragments.MainFragment
import com.garnenex.android.fragments.MoshufFragment
import com.garnenex.android.fragments.dialog.MarkFragment
import com.garnenex.android.fragments.dialog.RecListFragment
import com.garnenex.android.fragments.dialog.SuraListFragment
import com.garnenex.android.fragments.dialog.tafser.MofserFragment
import com.garnenex.android.fragments.dialog.tafser.TafserFragment
import com.garnenex.android.fragments.media.AudiosFragment
import com.garnenex.android.fragments.media.InfographicsFragment
import com.garnenex.android.fragments.media.VersionsFragment
import com.garnenex.android.fragments.media.VideosFragment
import com.garnenex.android.helpers.SendPage
import com.garnenex.android.models.Mofser
import com.garnenex.android.utils.CommonClass

class MainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, MofserFragment.SendMofser, SendPage, RecListFragment.ChangeRec {
    var headerTV: TextView? = null
    var drawerLyt: DrawerLayout? = null
    var moshufPagerView: View? = null
    var moshufPager: RtlViewPager? = null
    var moshufAdapter: MoshufPagerAdapter? = null
    /**
     * Holds the tags of shown screens in the order they were last shown, with no tag listed twice.
     */
    private val fragmentsStack = NoDuplicateStack<String>()
    /**
     * Indexes 0 to 5 match drawer menu indexes 0 to 5 through clickCat. Index 1 is the tag that
     * the moshuf lookups throughout the class depend on.
     */
    private val fragments = arrayOf("main", "moshuf", "videos", "audios", "versions", "infographics")
    var databaseAccess: DatabaseAccess? = null
    var common: CommonClass? = null
    var refresh: Boolean = false

    /**
     * The page number is a zero-based pager index. If the moshuf screen is not shown, the cast
     * throws and the catch sets up the screen instead. It saves the one-based page (for example,
     * page 4 is saved as 5), shows the moshuf screen, and moves the pager to that index.
     */
    override fun sendNum(page: Int) {
        try {
            val moshufFragment = supportFragmentManager
                .findFragmentByTag(fragments[1]) as MoshufFragment
            moshufFragment.setCurrentPage(page)
        } catch (e: NullPointerException) {
            common?.setAyahAtPage(page + 1)
            setActiveFragment(fragments[1])
            moshufPager?.currentItem = page
        }

    }

    /**
     * Assumes the moshuf screen is currently added under its tag. Otherwise the cast fails,
     * because nothing here catches it.
     */
    override fun confirmChange() {
        val fragment = supportFragmentManager
            .findFragmentByTag(fragments[1]) as MoshufFragment
        fragment.initMoqrie()
        fragment.play("ayah")
    }


    override fun sendData(mofser: Mofser) {
        val fragment = supportFragmentManager
            .findFragmentByTag(TafserFragment.TAG_TAFSER) as TafserFragment

        fragment.displayReceivedData(mofser)
    }

    fun clickMoshuf(longPressed: Boolean, highlight: Boolean) {
        val moshufFragment = supportFragmentManager.findFragmentByTag(fragments[1]) as MoshufFragment
        moshufFragment.clickMoshuf(longPressed, highlight)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        headerTV = findViewById<TextView>(R.id.titleTV)
        databaseAccess = DatabaseAccess.getInstance(this, null)
        common = CommonClass(this, databaseAccess!!)

        // On API 19 and above, lets the window lay out beyond the screen's system bar limits.
        if (Build.VERSION.SDK_INT >= 19)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )

        initPager()

        setActiveFragment(fragments[0])
        initNavMenu()
    }

    /**
     * Derives the start index from the saved page number minus one. For example, a pageNum of 1
     * gives 0, a missing ayah falls back to 1 and so gives 0, and any result at or below zero is
     * clamped to 0. The view is inflated with no parent, so it is not attached anywhere here.
     */
    private fun initPager() {
        moshufPagerView = layoutInflater
            .inflate(R.layout.myviewpager, null)
        var page = common?.getAyah()?.pageNum ?: 1
        page -= 1
        if (page <= 0)
            page = 0

        moshufPager = moshufPagerView?.findViewById<RtlViewPager>(R.id.moshufPager)
        // Keeps one page on each side of the current one alive.
        moshufPager?.offscreenPageLimit = 1
        moshufAdapter = MoshufPagerAdapter(this, common, databaseAccess)
        moshufPager?.adapter = moshufAdapter
        moshufPager?.currentItem = page

    }

    private fun initNavMenu() {
        drawerLyt = findViewById<DrawerLayout>(R.id.drawer)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val toggle = ActionBarDrawerToggle(this, drawerLyt, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLyt?.addDrawerListener(toggle)
        toggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.NavigationView)
        navigationView.setNavigationItemSelectedListener(this)
        findViewById<ImageView>(R.id.navIcon)
            .setOnClickListener {
                drawerLyt?.openDrawer(GravityCompat.START)
            }

        // Menu labels and icons are read from two parallel resource arrays. The icon array is read
        // only up to the label count, and it is recycled once the ids are copied.
        val menuItems = resources
            .getStringArray(R.array.menu_items)
        val icons = IntArray(menuItems.size)
        val iconArray = resources
            .obtainTypedArray(R.array.menu_icons)

        for (i in icons.indices)
            icons[i] = iconArray.getResourceId(i, 0)
        iconArray.recycle()
        // Each entry is added as a separate header view with its own click listener. That is why
        // onNavigationItemSelected does nothing.
        for ((i, item) in menuItems.withIndex()) {
            val menuIV = setTextToMenu(item, icons[i], i)
            menuIV.id = i
            menuIV.setOnClickListener {
                // Indexes 0 to 5 switch screens through clickCat, 6 opens the sura list, and 7
                // opens the marks list. Index 8 opens settings with request code 1, which
                // onActivityResult checks for. Indexes 9 and 10 open the contact screen and pass
                // their index as the type extra, and 11 opens About.
                when (i) {
                    6 -> launchSuraList()
                    7 -> launchMarkList()
                    8 -> {
                        val settingIntent = Intent(this, SettingActivity::class.java)
                        startActivityForResult(settingIntent, 1)

                    }
                    9 -> {
                        intent = Intent(this, ContactUsActivity::class.java)
                        intent.putExtra("type", i)
                        startActivity(intent)

                    }
                    10 -> {
                        intent = Intent(this, ContactUsActivity::class.java)
                        intent.putExtra("type", i)
                        startActivity(intent)
                    }
                    11 -> startActivity(Intent(this, AboutActivity::class.java))
                    else -> clickCat(i)
                }
                drawerLyt?.closeDrawer(GravityCompat.START)
            }
        }
    }

    /**
     * Indexes outside 0 to 5 are ignored.
     */
    fun clickCat(i: Int) {
        if (i in 0..5) setActiveFragment(fragments[i])
    }

    /**
     * Each call inflates and appends one more header view. Only the first item shows the top line,
     * and only index 11 shows the bottom spacer.
     */
    private fun setTextToMenu(txt: String, img: Int, index: Int): View {
        val navMenu = findViewById<NavigationView>(R.id.NavigationView).inflateHeaderView(R.layout.item_menu_nav)
        val menuTxt = navMenu.findViewById<TextView>(R.id.item_title)
        menuTxt.text = txt
        val menuImg = navMenu.findViewById<ImageView>(R.id.item_icon)
        Glide.with(this).load(img).into(menuImg)
        when (index) {
            0 -> navMenu.findViewById<View>(R.id.topLineV).visibility = View.VISIBLE
            11 -> navMenu.findViewById<View>(R.id.bottomSpaceV).visibility = View.VISIBLE
        }
        return navMenu
    }

    /**
     * An open drawer is closed first. Otherwise, the stack moves back only when the container
     * fragment implements IOnBackPressed and returns false. The current tag is popped and the
     * previous one is popped and then pushed again by setActiveFragment. For example, main,
     * moshuf, videos becomes main, moshuf. With one tag or none left, the activity finishes.
     */
    override fun onBackPressed() {
        when {
            drawerLyt!!.isDrawerOpen(GravityCompat.START) -> drawerLyt?.closeDrawer(GravityCompat.START)
            else -> {
                val fragment = supportFragmentManager.findFragmentById(R.id.container)
                val backOverrideFragment = fragment as? IOnBackPressed
                if (backOverrideFragment != null && !backOverrideFragment.onBackPressed())
                    when {
                        fragmentsStack.size > 1 -> {
                            fragmentsStack.pop()
                            val prev = fragmentsStack.pop()
                            if (prev != null)
                                setActiveFragment(prev)
                        }
                        else -> finish()
                    }
            }
        }
    }

    /**
     * A tag outside the fragments array yields no fragment and changes nothing. Replacing under
     * the tag is what makes the later findFragmentByTag lookups work. Pushing moves the tag to the
     * top of the stack.
     */
    private fun setActiveFragment(tag: String) {
        val baseFragment = when (tag) {
            fragments[0] -> MainFragment.newInstance()
            fragments[1] -> MoshufFragment.newInstance()
            fragments[2] -> VideosFragment.newInstance()
            fragments[3] -> AudiosFragment.newInstance()
            fragments[4] -> VersionsFragment.newInstance()
            fragments[5] -> InfographicsFragment.newInstance()
            else -> null
        }

        if (baseFragment != null && !baseFragment.isVisible) {
            supportFragmentManager.beginTransaction().replace(R.id.container, baseFragment, tag).commit()
            fragmentsStack.push(tag)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        return true
    }


    fun showHeader() {
        findViewById<RelativeLayout>(R.id.headerLayout)
            .visibility = View.VISIBLE
    }

    /**
     * An IllegalStateException raised while hiding the header is ignored.
     */
    fun hideHeader() {
        try {
            findViewById<RelativeLayout>(R.id.headerLayout)
                .visibility = View.GONE
        } catch (e: IllegalStateException) {
        }

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebinds the pager pages for the new configuration. A missing moshuf fragment is ignored
        // through the catch below: the cast of its null lookup throws NullPointerException.
        moshufAdapter?.notifyDataSetChanged()
        try {
            val moshufFragment = supportFragmentManager
                .findFragmentByTag(fragments[1]) as MoshufFragment
            // Landscape hides the fragment's bottom space and portrait shows it. Any other
            // orientation value leaves it unchanged.
            when {
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE -> moshufFragment.hideBottomSpace()
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT -> moshufFragment.showBottomSpace()
            }
        } catch (e: NullPointerException) {
        }
    }

    fun launchSuraList() {
        SuraListFragment.newInstance()
            .show(supportFragmentManager, SuraListFragment.TAG_QURAN_LIST)
    }

    fun launchMarkList() {
        MarkFragment().show(supportFragmentManager, MarkFragment.TAG_MARK)
    }

    /**
     * Returns true when the fragment handled the back press itself. In that case the activity does
     * not move back through its stack.
     */
    interface IOnBackPressed {
        fun onBackPressed(): Boolean
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 is the settings launch from the drawer. A confirmed result makes the
        // pager rebuild its pages.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            moshufPager?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * A stack kept as a list, with the top at the end.
     */
    class NoDuplicateStack<T> {
        val stack: MutableList<T> = ArrayList()
        val size: Int
            get() = stack.size

        /**
         * An existing equal element is removed before appending, so each value appears once. For
         * example, pushing a, b and then a leaves b, a.
         */
        fun push(p: T) {
            val index = stack.indexOf(p)
            if (index != -1) stack.removeAt(index)
            stack.add(p)
        }

        /**
         * Returns null rather than throwing when the stack is empty.
         */
        fun pop(): T? = if (size > 0)
            stack.removeAt(stack.size - 1)
        else
            null


        /**
         * Returns the top element without removing it, or null when the stack is empty.
         */
        fun peek(): T? = if (size > 0) stack[stack.size - 1] else null

    }

}
