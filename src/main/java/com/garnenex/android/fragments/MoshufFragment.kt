/*
 * Shows the paged reading screen inside a pager view that the activity owns. It loads menu
 * entries, sura names and per-page sura, juz and hizb data from a CSV asset on an IO thread, then
 * fills the header and footer for the current page. Seek bar drags, pager page changes and
 * ayah-highlight events all lead to the same header and footer refresh. Taps toggle either a
 * fading menu or a sliding header, whose bottom bar is the page footer or the audio player
 * depending on whether AudioService is running. Playback state lives in isPlay and isPause and
 * reaches the service either as a start intent or as an EventBus event.
 */
package com.garnenex.android.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.github.ybq.android.spinkit.SpinKitView
import com.garnenex.android.R
import com.garnenex.android.events.ActivityAudioEvents
import com.garnenex.android.events.BufferEvent
import com.garnenex.android.events.ServiceAudioEvents
import com.garnenex.android.fragments.dialog.RecListFragment
import com.garnenex.android.fragments.dialog.SearchFragment
import com.garnenex.android.fragments.dialog.TadabborFragment
import com.garnenex.android.fragments.dialog.tafser.TafserFragment
import com.garnenex.android.helpers.MyWebView
import com.garnenex.android.helpers.UpDownAnimation
import com.garnenex.android.models.Ayah
import com.garnenex.android.models.PageModel
import com.garnenex.android.services.AudioService
import com.garnenex.android.utils.Tools
import com.xw.repo.BubbleSeekBar

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MoshufFragment : BaseFragment() {

    companion object {
        const val MOSHUF_FRAGMENT = "moshuf"

        fun newInstance():MoshufFragment{
            return MoshufFragment()
        }
    }

    private var changeMoqrieLayout: LinearLayout? = null
    private var footerLayout: LinearLayout? = null
    private var suraListLayout: LinearLayout? = null
    private var bottomLyt: View? = null
    private var bottomLyt2: View? = null
    private var upDownAnimation: UpDownAnimation? = null
    /**
     * Runs the delayed ayah highlight after a page change while playing; its pending callbacks are
     * dropped in onDestroy.
     */
    val handler = Handler()
    private var juzaBtnTV: TextView? = null
    private var hizbBtnTV: TextView? = null
    private var menuImg: ImageView? = null
    private var pageDirIV: ImageView? = null
    private var suraBtnTV: TextView? = null
    private var moqrieImg: ImageView? = null
    private var pageBtnTV: TextView? = null
    private var toolbarLayout: LinearLayout? = null
    private var blockPlayer: View? = null
    var suraHeaderTV: TextView? = null
    /**
     * True while the toolbar and bottom bar are slid in; showHeader and closeHeader set it, and
     * clickMoshuf and onStop read it to choose between showing and closing.
     */
    var pageDetailsVisible = false
    /**
     * True while the fading menu is shown; showMoshufMenu and closeMoshufMenu keep it in step with
     * the menu's visibility.
     */
    var moshufMenuVisible = false
    /**
     * Kept as the opposite of isPause by play, playPause and stopPlayAudio; onPageSelected and
     * clickMoshuf read it to restart audio.
     */
    var isPlay = false
    private var containerLyt: FrameLayout? = null
    /**
     * Remembered so that each showHeader or closeHeader call reapplies the same bottom-spacer
     * choice through hideBottomSpace or showBottomSpace.
     */
    private var land = false

    data class MenuItem(
        val icon: Int,
        val title: String
    )

    /**
     * Filled on the IO thread in initData and read by MenuAdapter; a row's position picks its
     * click action, so the order of the menu array resources decides what each row does.
     */
    private val menuItems = ArrayList<MenuItem>()

    private var markIV: ImageView? = null
    private var moqrieTV: TextView? = null
    /**
     * Used as the fade-in length, and as both start delay and length of the fade-out, so a
     * fade-out ends 400 ms after it starts.
     */
    private val animationDuration = 200L
    private var menuLayout: ConstraintLayout? = null
    private var moshufMenuRV: RecyclerView? = null
    var moshufSeekBar: BubbleSeekBar? = null
    private var playProgressBar: ProgressBar? = null
    /**
     * Indexed by page number minus one: the first CSV line becomes page 1, so the line order of
     * the asset defines page numbering.
     */
    internal var pageModels: ArrayList<PageModel>? = null
    /**
     * Indexed by sura number minus one; for example, sura "2" in a page line reads the name at
     * index 1.
     */
    internal var suras: ArrayList<String>? = null
    private var playerLayout: ConstraintLayout? = null
    private var playerProgress: SpinKitView? = null
    private var playImg: ImageView? = null
    private var stopPlayImg: ImageView? = null
    /**
     * Starts true so that the first playPause call starts playback instead of pausing.
     */
    private var isPause = true
    /** The parsing of initData and the listener on the activity's pager, both let go with the view. */
    private var loading: Disposable? = null
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    var suraHeader = "سورة"

    /**
     * The animation helper is created here, before any view exists, because showHeader and
     * closeHeader assert it is non-null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        upDownAnimation = UpDownAnimation()
        ctx?.hideHeader()
    }

    /**
     * initViews must run before initData, because the main-thread part of initData writes into the
     * views found here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_moshuf, container, false)
        initViews(v)
        initData()


        return v
    }

    /**
     * The header, footer, menu and all listeners are set up only after the CSV has been parsed, so
     * seek bar or pager changes made before then update nothing here.
     */
    private fun initData() {
        Log.d("initData1512","done")
        // The 1-based page of the current ayah, or page 1 when there is no current ayah.
        val pageNum = (if (common?.getAyah() != null) common?.getAyah()?.pageNum else 1)!!


        // This callable runs on an IO thread and fills menuItems, pageModels and suras; the main
        // thread reads them only in the success callback, after the fill has finished.
        loading = Observable.fromCallable {

            val moshufMenuItems = resources.getStringArray(R.array.moshuf_menu_items)
            val menuItemsCount = moshufMenuItems.size
            val iconResIds = IntArray(menuItemsCount)
            val icons = resources.obtainTypedArray(R.array.moshuf_menu_icons)
            (0 until menuItemsCount).forEach { iconResIds[it] = icons.getResourceId(it, 0) }
            icons.recycle()
            (0 until menuItemsCount).forEach { menuItems.add(MenuItem(iconResIds[it], moshufMenuItems[it])) }

            pageModels = ArrayList()

            val stringArray = resources.getStringArray(R.array.sura_names)
            suras = ArrayList()

            for (i in stringArray.indices) {
                suras!!.add(stringArray[i])
            }


            try {
                // An IOException while opening or reading is only printed, so pageModels stays
                // partly or fully empty, and later lookups by page index then fail.
                val input = ctx?.assets?.open("pages.csv")!!
                BufferedReader(InputStreamReader(input)).use { reader ->
                    var lineContent: String? = reader.readLine()


                    // each line: sura numbers joined by '-', juz, hizb
                    while (lineContent != null) {
                        // Trailing empty fields are dropped: for example, "2-3,1,2," gives
                        // ["2-3","1","2"], which yields suras 2 and 3, juz 1 and hizb 2.
                        val pagePropertyArray = lineContent.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val mPage = PageModel()
                        mPage.juza = Integer.parseInt(pagePropertyArray[1])
                        mPage.hizb = Integer.parseInt(pagePropertyArray[2])
                        mPage.sura = pagePropertyArray[0].split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        pageModels!!.add(mPage)

                        lineContent = reader.readLine()
                    }
                }


            } catch (e: IOException) {
                e.printStackTrace()
            }

            // The value itself is ignored; it only signals to the subscriber that parsing has
            // finished.
            return@fromCallable true

        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _ ->
                val currentPage = pageNum - 1


                // Page numbers are 1-based and list indices 0-based: page 1 is pageModels[0].
                val page = pageModels!![currentPage]

                val sura = page.sura
                suraHeader = ""
                // Every sura on the page is appended with a leading space: sura numbers ["2","3"]
                // give " " + suras[1] + " " + suras[2].
                for (i in sura!!.indices) {
                    suraHeader = suraHeader + " " + suras!![Integer.parseInt(sura[i]) - 1]
                }
                suraHeaderTV?.text = suraHeader


                initMenu()


                // The seek bar uses 1-based page numbers; its listener is attached only later by
                // initHandleListener, so this call does not trigger a header refresh.
                moshufSeekBar?.setProgress(pageNum.toFloat())
                val hizb = Tools.convertNumToArabic(page.hizb.toString(),false)
                val juza = Tools.convertNumToArabic(page.juza.toString(),false)
                // The footer names only the first sura listed for the page, while the header lists
                // all of them.
                val firstSura = suras!![Integer.parseInt(sura[0]) - 1]


                initFooter(pageNum, hizb, juza, firstSura)



                initHandleListener()


                // currentPage + 1 equals pageNum, so the direction icon matches the 1-based page.
                initPageDir(currentPage+1)

            }, { e ->
                // A page line that cannot be parsed leaves the reader without its page data.
                e.printStackTrace()
            })
    }

    private fun initMenu() {
        val llm = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        moshufMenuRV?.layoutManager = llm
        moshufMenuRV?.adapter = MenuAdapter()
    }

    /**
     * Rows 0 to 5 are hard-wired in onBindViewHolder to reflection, tafsir, play/pause, share,
     * copy and read-mark actions, so reordering the menu arrays changes what each row does.
     */
    inner class MenuAdapter : RecyclerView.Adapter<MenuAdapter.MenuHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_moshuf_menu, parent, false)
            return MenuHolder(v)
        }

        override fun getItemCount(): Int {
            return menuItems.size
        }

        override fun onBindViewHolder(holder: MenuHolder, position: Int) {
            val row = holder.itemView
            val item: MenuItem = menuItems[position]

            Glide.with(activity!!).load(item.icon).centerInside().into(row.findViewById<ImageView>(R.id.iconIV))
            row.findViewById<TextView>(R.id.titleTV).text = item.title


            // The bound position is captured by the listener; this is stable because menuItems
            // does not change after initData fills it.
            row.findViewById<LinearLayout>(R.id.mainItemLyt).setOnClickListener {
                when(position){
                    0->{
                        val tadabborFragment = TadabborFragment()
                        tadabborFragment.show(ctx!!.supportFragmentManager,TadabborFragment.TAG_TADABBOR)
                    }
                    1->{
                        val tafserFragment = TafserFragment()
                        tafserFragment.show(ctx!!.supportFragmentManager,TafserFragment.TAG_TAFSER)
                    }

                    2->{
                        // Toggles playback of the current ayah, then reopens the header, whose
                        // bottom bar is picked by whether the service is running at that moment.
                        playPause("ayah")
                        closeMoshufMenu()
                        showHeader()
                    }
                    3,4->{

                        val ayah = common?.getAyah()
                        // Builds "text (number)" followed by a newline and the sura label plus its
                        // name; an ayah with suraNum 2 takes its name from suras[1].
                        val ayahInfo = "${ayah?.text} (${ayah?.ayahNum}) \n" + "${ctx?.getString(R.string.sura_)}${suras!![ayah?.suraNum!!-1]}"

                        if(position==3){
                            Tools.shareText(ayahInfo,ctx!!)
                        }else if(position==4){
                            Tools.copyText(ayahInfo,ctx!!)
                        }

                        closeMoshufMenu()
                    }

                    5->{
                        addAyahToReadMark()
                    }
                }
            }

        }

        inner class MenuHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {}

    }


    /**
     * hizb, juza and sura arrive already formatted by the caller, while the page number is
     * converted to Arabic digits here.
     */
    fun initFooter(pageNum: Int, hizb: String, juza: String, sura: String) {
        suraBtnTV?.text = sura
        juzaBtnTV?.text = juza
        hizbBtnTV?.text = hizb
        pageBtnTV?.text = Tools.convertNumToArabic(pageNum.toString(),false)
    }


    private fun initHandleListener() {


        // While dragging, only the header and footer preview the page; the pager itself moves in
        // getProgressOnActionUp. A progress with no matching page, for example 0 giving index -1,
        // is silently ignored.
        moshufSeekBar?.onProgressChangedListener = object : BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {
                try {
                    val page = pageModels!![bubbleSeekBar.progress - 1]
                    val sura = page.sura
                    suraHeader = ""
                    for (i in sura!!.indices) {
                        suraHeader = suraHeader + " " + suras!![Integer.parseInt(sura[i]) - 1]
                    }
                    suraHeaderTV?.text = suraHeader

                    val pageNum = bubbleSeekBar.progress
                    val hizb = Tools.convertNumToArabic(page.hizb.toString(),false)
                    val juza = Tools.convertNumToArabic(page.juza.toString(),false)
                    val firstSura = suras!![Integer.parseInt(sura[0]) - 1]


                    initFooter(pageNum, hizb, juza, firstSura)
                } catch (ignored: NullPointerException) {
                } catch (ignored: IndexOutOfBoundsException) {
                }
            }

            override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float) {
                // Seek bar progress is 1-based and the pager index 0-based, so progress 10 selects
                // item 9, which in turn fires onPageSelected.
                ctx?.moshufPager?.currentItem = bubbleSeekBar.progress - 1
            }

            override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar, progress: Int, progressFloat: Float, fromUser: Boolean) {

            }
        }

        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(i: Int, v: Float, i1: Int) {

            }

            // position is the 0-based pager index; i is the matching 1-based page number used for
            // the seek bar, the footer and the "page" tags.
            override fun onPageSelected(position: Int) {

                val i = position + 1

                try {
                    // Skips setProgress when the seek bar already shows this page, as it does when
                    // the pager was moved by the seek bar's own action up.
                    if (moshufSeekBar?.progress != i) {
                        moshufSeekBar?.setProgress(i.toFloat())
                    }
                    val page = pageModels!![i - 1]
                    suraHeader = ""


                    val sura = page.sura
                    for (j in sura!!.indices) suraHeader = suraHeader + " " + suras!![Integer.parseInt(sura[j]) - 1]
                    suraHeaderTV?.text = suraHeader

                    val hizb = Tools.convertNumToArabic(page.hizb.toString(),false)
                    val juza = Tools.convertNumToArabic(page.juza.toString(),false)
                    val firstSura = suras!![Integer.parseInt(sura[0]) - 1]


                    initFooter(i, hizb, juza, firstSura)

                    val ayah = common?.getAyah()
                    // The current ayah is moved only when it lies on another page. Highlight
                    // events first move the pager to the ayah's page, so they pass this check
                    // unchanged and do not restart audio.
                    if (ayah==null||ayah.pageNum != i) {
                        common?.setAyahAtPage(i)

                        // When playing, audio restarts from the ayah just set on the new page; the
                        // highlight runs 500 ms later, and if the page view still cannot be found,
                        // the null error is swallowed and no highlight is drawn.
                        if (isPlay) {
                            handler.postDelayed({
                                try {
                                    // The ayah made current on the new page, as playback restarts.
                                    val ayah = common?.getAyah()
                                    ctx?.moshufAdapter?.highlightAyah(ayah!!.ayahNum, ayah.suraNum, ctx?.moshufPager?.findViewWithTag("page"+ayah.pageNum)!!)
                                } catch (e : NullPointerException){}
                            }, 500)
                            play("ayah")
                        }

                    }

                    initPageDir(i)

                } catch (ignored: NullPointerException) {

                } catch (ignored: IndexOutOfBoundsException) {
                }

            }

            override fun onPageScrollStateChanged(i: Int) {


            }


        }
        // Added to the pager the activity owns, which outlives this view; onDestroyView removes it
        // again so that recreating the view does not stack listeners.
        ctx?.moshufPager?.addOnPageChangeListener(pageChangeListener!!)

        suraListLayout?.setOnClickListener {

            ctx?.launchSuraList()
        }

        // This runs from the success callback after onCreateView has returned; onDestroyView
        // disposes loading, so the callback is not delivered once the view is gone.
        val searchET = view!!.findViewById<EditText>(R.id.searchET)

        searchET.setOnEditorActionListener(object : TextView.OnEditorActionListener {

            override fun onEditorAction(view: TextView, i: Int, keyEvent: KeyEvent?): Boolean {

                // Returning false lets the editor still run its default action after the search
                // dialog opens.
                if (i == EditorInfo.IME_ACTION_SEARCH) {

                    val searchFragment = SearchFragment()
                    val args = Bundle()
                    args.putString("ayah_text", view.text.toString())
                    searchFragment.arguments = args
                    // The typed text is handed to the search dialog under the "ayah_text" key.
                    searchFragment.show(ctx?.supportFragmentManager!!, SearchFragment.TAG_SEARCH)

                    Tools.hideKeyBoard(ctx!!)
                }
                return false
            }
        })

        // Opens the recitation picker; the listener stays set, but the layout is clickable only
        // while the player bar is shown.
        changeMoqrieLayout?.setOnClickListener {
            val recListFragment = RecListFragment()
            recListFragment.show(ctx?.supportFragmentManager!!, RecListFragment.TAG_RECITATIONS)
        }
        stopPlayImg?.setOnClickListener {
            stopPlayAudio()
        }
        playImg?.setOnClickListener {
            playPause("ayah")
        }

        menuImg?.setOnClickListener {
            ctx?.drawerLyt?.openDrawer(Gravity.START)
        }

    }

    /**
     * Even pages get the left-page icon and odd pages the right-page icon: page 2 shows left and
     * page 1 shows right.
     */
    fun initPageDir(currentPageNum: Int) {
        if (currentPageNum % 2 == 0) {
            Glide.with(ctx!!)
                    .load(R.drawable.ic_left_page)
                    .fitCenter()
                    .into(pageDirIV!!)
        } else {
            Glide.with(ctx!!)
                    .load(R.drawable.ic_right_page)
                    .fitCenter()
                    .into(pageDirIV!!)
        }
    }



    /**
     * The bottom bar is the player when AudioService is running, and otherwise the footer with its
     * seek bar; audio buttons are clickable only in the player case, and the seek bar only in the
     * footer case.
     */
    fun showHeader() {

        if (!pageDetailsVisible){
            pageDetailsVisible = true
        }


        upDownAnimation!!.headerSlideDown(toolbarLayout!!, 100)
        if (ctx?.let { Tools.isAudioServiceRunning(it,AudioService::class.java) }!!) {
            upDownAnimation!!.bottomSlideUp(playerLayout!!)


            footerLayout?.visibility = View.INVISIBLE
            activateAudioClick()
            try {
                deActivateSeekerBar()
            } catch (ignored: NullPointerException) {
            }

        }else{
            upDownAnimation!!.bottomSlideUp(footerLayout!!)


            playerLayout?.visibility = View.INVISIBLE
            deActivateAudioClick()
            activateSeekerBar()
        }

        // Reapplies the stored orientation choice so that the spacer matches whichever bottom bar
        // was just shown.
        if (land){
            hideBottomSpace()
        }else{
            showBottomSpace()
        }


    }

    /**
     * Both audio clicks and the seek bar are switched off whatever the mode, so controls slid out
     * of view do not take touches.
     */
    private fun closeHeader() {

        if (pageDetailsVisible){
            pageDetailsVisible = false
        }


        upDownAnimation!!.headerSlideUp(toolbarLayout!!, 100)

        if (ctx?.let { Tools.isAudioServiceRunning(it,AudioService::class.java) }!!) {
            upDownAnimation!!.bottomSlideDown(playerLayout!!)

            footerLayout?.visibility = View.INVISIBLE
        } else{
            if (upDownAnimation!=null)
            upDownAnimation!!.bottomSlideDown(footerLayout!!)


            playerLayout?.visibility = View.INVISIBLE
        }

        if (land){
            hideBottomSpace()
        }else{
            showBottomSpace()
        }
        deActivateAudioClick()
        deActivateSeekerBar()


    }

    /**
     * Closes the header when it is open, so the menu and the header are not both on screen.
     */
    private fun showMoshufMenu(){
        moshufMenuVisible = true

        fadeInAnimation(menuLayout!!)

        if (pageDetailsVisible){
            closeHeader()
        }


    }

    fun closeMoshufMenu() {
        moshufMenuVisible = false
        fadeOutAnimation(menuLayout!!)
        // The current page's highlight is cleared only when no audio service is running, so an
        // ayah being played keeps its highlight; the page view is found by the tag "page" +
        // (currentItem + 1).
        if(!Tools.isAudioServiceRunning(ctx!!,AudioService::class.java)){
            try {
                val myWebView = (ctx?.moshufPager?.findViewWithTag("page"+(ctx?.moshufPager?.currentItem!!+1)) as MyWebView)
                ctx?.moshufAdapter?.clearHighLight(myWebView)
            }catch (e :NullPointerException){}
        }
    }

    /**
     * The view is made VISIBLE only when the fade ends.
     */
    private fun fadeInAnimation(view: View) {
        val ani = AlphaAnimation(0f, 1f).apply {
            interpolator = DecelerateInterpolator()
            duration = animationDuration
        }
        ani.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        view.startAnimation(ani)
    }

    /**
     * The fade-out waits animationDuration before starting and sets the view INVISIBLE only at its
     * end.
     */
    private fun fadeOutAnimation(view: View) {
        val ani = AlphaAnimation(1f, 0f).apply {
            interpolator = AccelerateInterpolator()
            startOffset = animationDuration
            duration = animationDuration
        }
        ani.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                view.visibility = View.INVISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        view.startAnimation(ani)
    }

    override fun onStart() {
        super.onStart()
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)

        if (common?.getScreenIsLock()!!) ctx?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else ctx?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The stored background value must be a color string that Color.parseColor accepts;
        // otherwise that call throws.
        val color = Color.parseColor(common?.getBackground()!!)
        containerLyt?.setBackgroundColor(color)
    }

    /**
     * Leaving the screen closes the menu and header, stops listening for events and stops any
     * running audio, so playback does not go on once the fragment is stopped.
     */
    override fun onStop() {
        super.onStop()

        if (moshufMenuVisible){
            closeMoshufMenu()
        }

        EventBus.getDefault().unregister(this)

        if (pageDetailsVisible){
            closeHeader()
        }


        if (Tools.isAudioServiceRunning(ctx!!,AudioService::class.java)){
            stopPlayAudio()
        }


    }

    /**
     * Disposing loading keeps the parse callback from writing into views that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loading?.dispose()
        pageChangeListener?.let { ctx?.moshufPager?.removeOnPageChangeListener(it) }
    }

    override fun onDestroy() {
        super.onDestroy()

        menuItems.clear()
        pageModels?.clear()
        suras?.clear()
        // Detaches the shared pager view from this container; a view can have only one parent, so
        // it must be removed before another container can add it.
        containerLyt?.removeAllViews()
        databaseAccess = null
        upDownAnimation=null
        // Drops any pending delayed highlight so it does not run after destruction.
        handler.removeCallbacksAndMessages(null)
        // Undoes the keep-screen-on flag that onStart may have set.
        ctx?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun initViews(v: View?) {
        containerLyt = v?.findViewById(R.id.pageFrameLayout)
        // The pager view comes from the activity and is reused, not inflated here.
        containerLyt?.addView(ctx?.moshufPagerView)

        menuLayout = v?.findViewById(R.id.moshufMenu)
        moshufMenuRV = v?.findViewById(R.id.menuRV)
        bottomLyt2 = v?.findViewById(R.id.bottomLyt2)

        footerLayout = v?.findViewById(R.id.moshufFooter)
        moshufSeekBar = v?.findViewById(R.id.mySeekBar)
        // The seek bar's progress is used as a 1-based page number and progress - 1 indexes
        // pageModels, so pageModels needs an entry for each value up to this max.
        moshufSeekBar?.configBuilder?.max(604f)?.build()

        suraBtnTV = v?.findViewById(R.id.suraBtnTV)
        juzaBtnTV = v?.findViewById(R.id.juzaBtnTV)
        hizbBtnTV = v?.findViewById(R.id.hizbBtnTV)
        pageBtnTV = v?.findViewById(R.id.pageBtnTV)

         toolbarLayout = v?.findViewById(R.id.moshufToolbar)
         suraHeaderTV = v?.findViewById(R.id.headerSuraNameTV)
         suraListLayout = v?.findViewById(R.id.showQuranListLayout)
         markIV = v?.findViewById(R.id.markIV)
         menuImg = v?.findViewById(R.id.menuImg)
         pageDirIV = v?.findViewById(R.id.pageDirIV)

         bottomLyt = v?.findViewById(R.id.bottomLyt)

         changeMoqrieLayout = v?.findViewById(R.id.changeMoqrieLayout)
         playerLayout = v?.findViewById(R.id.playerLayout)

         playImg = v?.findViewById(R.id.playImg)
        stopPlayImg = v?.findViewById(R.id.stopPlayImg)
         moqrieImg = v?.findViewById(R.id.MoqrieImg)
         moqrieTV = v?.findViewById(R.id.moqrieTV)
        Glide.with(ctx!!).load(R.drawable.ic_user2).into(moqrieImg!!)
        initMoqrie()
        playProgressBar = v?.findViewById(R.id.playProgressBar)
        blockPlayer = v?.findViewById(R.id.blockPlayer)
        playerProgress = v?.findViewById(R.id.playerProgress)

    }



    /**
     * If isPageScrolled and menuIsVisible are both true, only the header closes. If isPageScrolled
     * is true and menuIsVisible is false, the menu opens and playback is re-sent when playing. If
     * isPageScrolled is false, the menu closes if it is open, and otherwise the header toggles.
     */
    fun clickMoshuf(isPageScrolled: Boolean, menuIsVisible : Boolean) {
        if (isPageScrolled){
            if (menuIsVisible){
                if (pageDetailsVisible){
                    closeHeader()
                }
            }else if(!menuIsVisible){
                //open menu
                if (!moshufMenuVisible)showMoshufMenu()
                if (isPlay)play("ayah")
            }
        }else{
            if(moshufMenuVisible){
                closeMoshufMenu()
            }else{
                if (pageDetailsVisible) {
                    closeHeader()
                } else {
                    showHeader()
                }
            }
        }
    }

    /**
     * Takes a 0-based pager index, not a page number.
     */
    fun setCurrentPage(pageNum: Int) {
        ctx?.moshufPager?.currentItem = pageNum
    }


    fun changeMark(hasMark: Boolean) {
    }

    /**
     * Stores the current ayah's id through the database and then opens the mark list; there must
     * be a current ayah, or the null assertion throws.
     */
    fun addAyahToReadMark() {

        val ayah = common?.getAyah()
        databaseAccess?.open()
        databaseAccess?.addReadValue(ayah?.id!!)
        databaseAccess?.close()
        ctx?.launchMarkList()

    }


    /**
     * A running service gets the request as an EventBus event carrying the type; otherwise the
     * service is started with "play" and "type" extras. In both cases the button switches to the
     * pause icon and the progress bar is moved to the current ayah.
     */
    fun play(type: String) {
        val ayah = common?.getAyah()
        val serviceAudioEvents = ServiceAudioEvents()
        serviceAudioEvents.play = "play"

        val playService = Intent(ctx!!, AudioService::class.java)
        playService.putExtra("play","play")

        if (Tools.isAudioServiceRunning(ctx!!,AudioService::class.java)) {
            serviceAudioEvents.type = type
            EventBus.getDefault().post(serviceAudioEvents)
        } else {
            playService.putExtra("type",type)
            ctx?.startService(playService)

        }
        isPause = false
        isPlay = true

        Glide.with(ctx!!)
                .load(R.drawable.ic_pause)
                .into(playImg!!)

        changeProgress(ayah!!)
    }

    fun initMoqrie() {
        if (moqrieTV != null) {
            moqrieTV!!.text = common?.getRec()?.name
        }
    }

    /**
     * The progress bar's maximum is the sura's length and its value is the ayah number, so ayah 5
     * of a 7-ayah sura shows 5 of 7.
     */
    private fun changeProgress(ayah: Ayah) {
        val suraNum=ayah.suraNum


        databaseAccess?.open()
        val suraLength = databaseAccess?.getSuraLength(suraNum)
        databaseAccess?.close()

        playProgressBar?.max = suraLength!!
        playProgressBar?.progress = ayah.ayahNum
    }

    /**
     * While the service reports buffering, an overlay blocks the player and a spinner is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bufferEvent: BufferEvent) {
        if (bufferEvent.isBuffer) {
            showProgress()
        } else {
            hideProgress()
        }
    }

    /**
     * Moves the pager to the ayah's page (pageNum - 1 as the index) before highlighting, so the
     * highlighted view is the one found by the tag "page" + pageNum.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(events: ActivityAudioEvents) {

        if (events.event == "change_ayah_highlight") {
            val ayah = common?.getAyah()

            val pageNum=ayah?.pageNum?.minus(1)

            if (pageNum != ctx?.moshufPager?.currentItem) {
                setCurrentPage(pageNum!!)
            }
            ctx?.moshufAdapter?.highlightAyah(ayah!!.ayahNum, ayah.suraNum, ctx?.moshufPager?.findViewWithTag("page"+ayah.pageNum)!!)

        }
    }

    private fun showProgress() {


        blockPlayer?.visibility = View.VISIBLE
        playerProgress?.visibility = View.VISIBLE

    }

    private fun hideProgress() {


        blockPlayer?.visibility = View.GONE
        playerProgress?.visibility = View.GONE
    }

    /**
     * With isPause true playback starts; with isPlay true the play icon returns and a "pause"
     * event is posted to the service.
     */
    fun playPause(type: String) {
        val serviceAudioEvents = ServiceAudioEvents()
        if (isPause) {
            play(type)
        } else if (isPlay) {
            Glide.with(ctx!!)
                    .load(R.drawable.ic_play)
                    .into(playImg!!)

                serviceAudioEvents.play = "pause"
                serviceAudioEvents.type = type
                EventBus.getDefault().post(serviceAudioEvents)

            isPause = true
            isPlay = false
        }
    }

    /**
     * The header is closed first, while the service is still running, so closeHeader slides out
     * the player bar; then the flags are reset, the service is stopped and the current page's
     * highlight is cleared.
     */
    private fun stopPlayAudio() {


        closeHeader()
        Glide.with(ctx!!)
                .load(R.drawable.ic_play)
                .into(playImg!!)

        isPause = true
        isPlay = false


        val playService = Intent(ctx!!, AudioService::class.java)
        ctx?.stopService(playService)

        try {
            val myWebView = ctx?.moshufPager?.findViewWithTag<MyWebView>("page"+(ctx?.moshufPager?.currentItem!!+1))
            ctx?.moshufAdapter?.clearHighLight(myWebView!!)
        }catch (e: NullPointerException){
            return
        }

    }

    private fun activateAudioClick() {

        playImg?.isClickable = true
        changeMoqrieLayout?.isClickable = true
        stopPlayImg?.isClickable = true


    }

    private fun deActivateAudioClick() {

        playImg?.isClickable = false
        changeMoqrieLayout?.isClickable = false
        stopPlayImg?.isClickable = false

    }

    /**
     * The seek bar is hidden and disabled whenever the player bar takes the bottom area.
     */
    private fun deActivateSeekerBar() {
        moshufSeekBar?.isEnabled = false
        moshufSeekBar?.visibility = View.GONE
    }

    private fun activateSeekerBar() {
        moshufSeekBar?.isEnabled = true
        moshufSeekBar?.visibility = View.VISIBLE
    }

    /**
     * Only the spacer of the bottom bar in use is hidden: bottomLyt while the audio service runs
     * and bottomLyt2 otherwise; the other spacer keeps its previous visibility.
     */
    fun hideBottomSpace() {
        land = true
        if (Tools.isAudioServiceRunning(ctx!!,AudioService::class.java)){
            bottomLyt?.visibility = View.GONE
        }else{
            bottomLyt2?.visibility = View.GONE
        }



    }

    /**
     * Shows the spacer under the bottom bar in use and clears the stored orientation flag, so
     * later header toggles keep the spacer visible.
     */
    fun showBottomSpace() {
        land = false
        if (Tools.isAudioServiceRunning(ctx!!,AudioService::class.java)){
            bottomLyt?.visibility = View.VISIBLE
        }else{
            bottomLyt2?.visibility = View.VISIBLE
        }

    }





}
