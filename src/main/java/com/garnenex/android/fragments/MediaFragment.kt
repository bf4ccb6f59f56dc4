/*
 * Shows a paged, searchable list of one kind of media, where the type string picks the request,
 * the row layout and how each row is bound. State is kept as four parallel stacks of items, page
 * counts, current pages and query maps, all indexed by currentList. Each search pushes a level
 * through init, and back pops one and restores the search text that built the level below.
 * initData sends the request for the top level's current page, and its callback appends the
 * decoded "searchResults", records "pagesCount" once and rebuilds the adapter. The scroll listener
 * requests the next page when the scroll view reaches its bottom and no request is pending, while
 * MediaAdapter draws the current level and opens download, video or audio screens.
 */
package com.garnenex.android.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.garnenex.android.R
import com.garnenex.android.activities.media.AudioActivity
import com.garnenex.android.activities.media.VideoActivity
import com.garnenex.android.api.APIClient
import com.garnenex.android.models.Media
import com.garnenex.android.utils.Tools

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class MediaFragment : BaseFragment() {
    /**
     * Page size sent with every list request.
     */
    private val itemsInPage: Int = 10
    // Index of the active search level; every search pushes a new level, back pops it.
    private var currentList: Int = -1
    /**
     * Page number per level, starting at 1; the scroll listener raises the top entry before it
     * requests the next page.
     */
    private var currentPage: ArrayList<Int>? = null
    /**
     * Page count per level as reported by the server; 0 means the level has had no successful
     * response yet, which onCreateView uses to choose between redrawing and requesting.
     */
    private var totalPage: ArrayList<Int>? = null
    /**
     * Loaded items per level; each page is appended to the same inner list, so the adapter shows
     * every page of a level together. The field is set to null in onDestroy, and the scroll
     * listener then stops loading.
     */
    private var medias: ArrayList<ArrayList<Media>>? = null
    /**
     * Query map per level; initData reads the last entry, which is the one at currentList because
     * the stacks grow and shrink together.
     */
    private var searchParam: ArrayList<Map<String, String>?>? = null
    /**
     * Handled values are "versions", "audios", "infographics" and "videos"; any other value gets
     * the video request and row layout with no type-specific binding.
     */
    var type: String? = null
    // The menu_items entry that titles this list.
    var menuIndex: Int = 0
    var progress: SpinKitView? = null
    private var loadMoreLyt: LinearLayout? = null
    /**
     * Request in flight, or null once its callback has run; the scroll listener treats null as
     * permission to request the next page.
     */
    var call: Call<JsonElement>? = null
    private var mediaRV: RecyclerView? = null
    private var mediaScrollView: NestedScrollView? = null
    var search1ET: EditText? = null
    private var search2ET: EditText? = null

    /**
     * Pushes a level onto the four stacks, so their indices stay in step whether or not its first
     * request can be sent.
     */
    private fun initPagination(map: HashMap<String, String>) {
        medias?.add(ArrayList())
        totalPage?.add(0)
        currentPage?.add(1)
        searchParam?.add(map)
        // Raised last so currentList points at the entries just added; the call from onCreate
        // moves it from -1 to 0.
        currentList++
    }

    /**
     * Starts a new search level: the pending request is cancelled before currentList changes, the
     * level is pushed with page 1 and requested, and the keyboard is hidden. ctx must be non-null
     * here.
     */
    fun init(map: HashMap<String, String>) {
        call?.cancel()
        initPagination(map)
        initData()
        Tools.hideKeyBoard(ctx!!)
    }

    /**
     * Creates the stacks and base level 0 with an empty query before any view exists, so
     * onCreateView always finds an entry at currentList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        searchParam = ArrayList()
        medias = ArrayList()
        totalPage = ArrayList()
        currentPage = ArrayList()
        initPagination(HashMap())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_media, container, false)
        bindViews(view)
        initHeader()
        handleListener()
        // A recreated view redraws the level already loaded instead of requesting it again.
        if (totalPage!![currentList] > 0) initViews() else initData()
        return view
    }

    override fun initHeader() {
        ctx?.showHeader()
        // menuIndex must be a valid index into menu_items, or this throws.
        ctx?.headerTV?.text = resources.getStringArray(R.array.menu_items)[menuIndex]
    }

    fun bindViews(v: View) {
        mediaRV = v.findViewById(R.id.myRV)
        progress = v.findViewById(R.id.pdView)
        loadMoreLyt = v.findViewById(R.id.loadMoreLyt)
        mediaScrollView = v.findViewById(R.id.medisScollView)
        search1ET = v.findViewById(R.id.search1ET)
        search2ET = v.findViewById(R.id.search2ET)
    }

    /**
     * When offline nothing is sent, so a level pushed by init stays empty and shows no rows.
     */
    fun initData() {
        if (Tools.isNetworkOnline(ctx)) {
            // The full-screen spinner is used only for a level's first page; later pages use
            // loadMoreLyt, which the scroll listener shows.
            if (currentPage!![currentList] == 1) {
                progress?.visibility = View.VISIBLE
            }
            val client = APIClient.getClient()
            // The video request is the default; the when below replaces it for versions, audios
            // and infographics, so only one call is enqueued.
            call = client.getVideos(
                itemsInPage,
                currentPage!![currentList],
                searchParam!![searchParam!!.size - 1]!!
            )
            when (type) {
                "versions" -> {
                    call = client.getVersions(
                        itemsInPage,
                        currentPage!![currentList],
                        searchParam!![searchParam!!.size - 1]!!
                    )
                }

                "audios" -> {
                    call = client.getAudios(
                        itemsInPage,
                        currentPage!![currentList],
                        searchParam!![searchParam!!.size - 1]!!
                    )
                }

                "infographics" -> {
                    // This request takes no query map, so a search on the infographics list sends
                    // only page size and page number.
                    call = client.getInfographics(
                        itemsInPage,
                        currentPage!![currentList]
                    )
                }

            }

            call?.enqueue(object : Callback<JsonElement> {
                override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                    // No request of this level is in flight any more (see the scroll listener).
                    if (call == this@MediaFragment.call) this@MediaFragment.call = null
                    progress?.visibility = View.GONE
                    hideLoadMore()
                }

                override fun onResponse(
                    call: Call<JsonElement>,
                    response: Response<JsonElement>
                ) {
                    // Compared with the field so that the callback of an older request does not
                    // clear the marker of a newer one.
                    if (call == this@MediaFragment.call) this@MediaFragment.call = null
                    progress?.visibility = View.GONE
                    hideLoadMore()
                    if (response.isSuccessful) {
                        // The body must be an object with a "searchResults" array and a
                        // "pagesCount" integer; a missing key makes org.json throw JSONException
                        // inside this callback.
                        val jsonObject = JSONObject(response.body().toString())
                        val gson = Gson()
                        val mediaListType =
                            object : TypeToken<ArrayList<Media>>() {}.type
                        medias?.let { list ->
                            if (list[currentList] != null) {
                                // Appends to the level current when the response arrives; init and
                                // onBackPressed cancel the pending call before they change
                                // currentList.
                                list[currentList].addAll(
                                    gson.fromJson(
                                        jsonObject.getJSONArray("searchResults")
                                            .toString(),
                                        mediaListType
                                    )
                                )
                            }
                            if (list[currentList] != null) {
                                if (totalPage!![currentList] == 0) {
                                    // Set only from a level's first successful response. With
                                    // pagesCount 3, totalPage becomes 3 and the scroll listener
                                    // later loads pages 2 and 3.
                                    totalPage!![currentList] = jsonObject.getInt("pagesCount")
                                }
                                // A fresh adapter is set after each page, so the list is redrawn
                                // with every item of the level.
                                initViews()
                            }
                        }
                    }
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once medias is null, the scroll listener's null check stops any further page loads.
        medias?.clear()
        medias = null
        mediaRV = null
    }

    /**
     * Builds a new layout manager and adapter each time; the adapter reads medias at currentList
     * when it binds, so it shows whichever level is on top.
     */
    private fun initViews() {
        mediaRV?.layoutManager = LinearLayoutManager(
            activity,
            LinearLayoutManager.VERTICAL,
            false
        )
        mediaRV?.adapter = MediaAdapter()


    }


    override fun handleListener() {
        // Loads the next page once the scroll view reaches its bottom.
        mediaScrollView?.viewTreeObserver?.addOnScrollChangedListener(object :
            ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                // diff is the distance from the last child's bottom to the visible bottom. For
                // example, a child bottom of 2000, a height of 800 and a scrollY of 1200 give diff
                // 0, which means the end is reached.
                val view = mediaScrollView?.getChildAt(mediaScrollView!!.childCount - 1)
                val diff =
                    view!!.bottom - (mediaScrollView!!.height + mediaScrollView!!.scrollY)
                // While a page is on its way, the next one waits for it.
                if (medias != null && call == null) {
                    if (diff == 0) {
                        // With totalPage 3, pages 2 and 3 are requested, and at 3 further
                        // scrolling only hides the loader. Offline, the page number stays.
                        if (currentPage!![currentList] < totalPage!![currentList] && Tools.isNetworkOnline(ctx)) {
                            currentPage!![currentList]++
                            loadMoreLyt?.visibility = View.VISIBLE
                            initData()
                        } else hideLoadMore()
                    } else hideLoadMore()
                }
            }
        })

        // The search action clears the other field and pushes a level. Audios and videos search by
        // "suraName" and other types by "title". Returning false leaves the action to the editor's
        // default handling as well.
        search1ET?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search2ET?.setText("")
                    val map = HashMap<String, String>()
                    if (type == "audios" || type == "videos")
                        map["suraName"] = v!!.text.toString()
                    else
                        map["title"] = v!!.text.toString()
                    init(map)
                }
                return false
            }

        })

        search2ET?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search1ET?.setText("")
                    val map = HashMap<String, String>()
                    // This field always searches by "sheikhName", whatever the type.
                    map["sheikhName"] = v!!.text.toString()
                    init(map)
                }
                return false
            }

        })
    }


    private fun hideLoadMore() {
        loadMoreLyt?.visibility = View.GONE
    }

    /**
     * Returns true when a search level was popped and false at the base level, so the caller
     * handles back itself there. All four stacks are popped at the same index so they stay
     * aligned.
     */
    override fun onBackPressed(): Boolean {
        if (currentList > 0) {
            // The popped level's request must not fill the level below it.
            call?.cancel()
            medias?.removeAt(currentList)
            totalPage?.removeAt(currentList)
            currentPage?.removeAt(currentList)
            searchParam?.removeAt(currentList)
            currentList--

            if (type == "audios" || type == "videos") {
                if (searchParam!![currentList]!!.containsKey("suraName")) {
                    search1ET?.setText(searchParam!![currentList]?.get("suraName"))
                    search2ET?.setText("")
                } else if (searchParam!![currentList]!!.containsKey("sheikhName")) {
                    search2ET?.setText(searchParam!![currentList]?.get("sheikhName"))
                    search1ET?.setText("")
                }
            } else if (type == "versions") {
                if (searchParam!![currentList]!!.containsKey("title")) {
                    search1ET?.setText(searchParam!![currentList]?.get("title"))
                    search2ET?.setText("")
                } else if (searchParam!![currentList]!!.containsKey("sheikhName")) {
                    search2ET?.setText(searchParam!![currentList]?.get("sheikhName"))
                    search1ET?.setText("")
                }
            }

            // The base level has an empty query, so both fields are cleared.
            if (currentList == 0) {
                search1ET?.setText("")
                search2ET?.setText("")
            }
            // Redraws the level below from its stored items without sending a new request.
            initViews()
            return true
        }
        return false
    }


    /**
     * Reads medias, currentList and type from the fragment on every call, so it always follows the
     * top level.
     */
    inner class MediaAdapter : RecyclerView.Adapter<MediaAdapter.MediaHolder>() {
        /**
         * Shared Glide options: the video icon as placeholder and on error, full disk caching and
         * high priority.
         */
        var options =
            RequestOptions().placeholder(R.drawable.ic_video).error(R.drawable.ic_video)
                .diskCacheStrategy(DiskCacheStrategy.ALL).priority(Priority.HIGH)

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MediaAdapter.MediaHolder {
            // row_video is used for videos, infographics and unknown types; versions and audios
            // have their own layouts. The ids looked up in onBindViewHolder must exist in
            // whichever layout is inflated here.
            var row = LayoutInflater.from(parent.context).inflate(R.layout.row_video, parent, false)
            when (type) {
                "versions" -> {
                    row = LayoutInflater.from(parent.context).inflate(R.layout.row_version, parent, false)
                }
                "audios" -> {
                    row = LayoutInflater.from(parent.context).inflate(R.layout.row_audio, parent, false)
                }
            }
            return MediaHolder(row)
        }

        override fun getItemCount(): Int {
            // Counts the items of the current level only; medias must be non-null when the list
            // asks.
            return medias!![currentList].size
        }

        override fun onBindViewHolder(holder: MediaHolder, position: Int) {
            val row = holder.itemView
            val media = medias!![currentList][position]
            row.findViewById<TextView>(R.id.titleTV).text = media.title
            row.findViewById<TextView>(R.id.nameTV).text = media.sheikhName
            when (type) {
                "versions" -> {
                    row.findViewById<TextView>(R.id.detailsTV).visibility = View.VISIBLE
                    row.findViewById<TextView>(R.id.detailsTV).text = media.description
                    row.findViewById<Button>(R.id.downloadBtn).setOnClickListener {
                        startDownload(media.mediaDownload!!)
                    }
                }
                "infographics" -> {
                    row.findViewById<TextView>(R.id.nameTV).visibility = View.GONE
                    row.findViewById<LinearLayout>(R.id.videoLyt).visibility = View.GONE
                    row.findViewById<TextView>(R.id.detailsTV).visibility = View.VISIBLE
                    row.findViewById<TextView>(R.id.detailsTV).text = media.description
                    Glide.with(activity!!)
                        .load("http://media.example/" + media.imagePath)
                        .apply(options)
                        .priority(Priority.HIGH)
                        .centerInside()
                        .into(row.findViewById<ImageView>(R.id.videoIV))

                    row.setOnClickListener {
                        startVideo(media)
                    }
                }
                "videos" -> {
                    if (media.suraName.isNullOrEmpty()) {
                        row.findViewById<LinearLayout>(R.id.suraLyt).visibility = View.GONE
                        row.findViewById<LinearLayout>(R.id.ayahLyt).visibility = View.GONE
                    } else {
                        row.findViewById<TextView>(R.id.suraNameTV).text = media.suraName
                        // A value of 0 at either end is treated as no ayah range, and the range
                        // row is hidden.
                        if (media.fromAya == 0 || media.toAya == 0) {
                            row.findViewById<LinearLayout>(R.id.ayahLyt).visibility = View.GONE
                        } else {
                            row.findViewById<TextView>(R.id.startAyahTV).text = media.fromAya.toString()
                            row.findViewById<TextView>(R.id.endAyahTV).text = media.toAya.toString()
                        }
                    }
                    Glide.with(activity!!)
                        .load("http://media.example/" + media.imagePath)
                        .apply(options)
                        .priority(Priority.HIGH)
                        .centerInside()
                        .into(row.findViewById<ImageView>(R.id.videoIV))
                    row.setOnClickListener {
                        ctx?.stopService()
                        startVideo(media)
                    }
                }
                "audios" -> {
                    if (media.suraName.isNullOrEmpty()) {
                        row.findViewById<LinearLayout>(R.id.suraLyt).visibility = View.GONE
                        row.findViewById<LinearLayout>(R.id.ayahLyt).visibility = View.GONE
                    } else {
                        row.findViewById<TextView>(R.id.suraNameTV).text = media.suraName
                        if (media.fromAya == 0 || media.toAya == 0) {
                            row.findViewById<LinearLayout>(R.id.ayahLyt).visibility = View.GONE
                        } else {
                            row.findViewById<TextView>(R.id.startAyahTV).text = media.fromAya.toString()
                            row.findViewById<TextView>(R.id.endAyahTV).text = media.toAya.toString()
                        }
                    }
                    row.findViewById<Button>(R.id.downloadBtn).setOnClickListener {
                        startDownload(media.mediaDownload!!)
                    }
                    // Opens AudioActivity with the item in the "media" extra; ctx must be non-null
                    // here.
                    row.findViewById<Button>(R.id.audioBtn).setOnClickListener {
                        ctx?.stopService()
                        val intent = Intent(ctx!!, AudioActivity::class.java)
                        intent.putExtra("media", media)
                        startActivity(intent)
                    }
                }
            }


        }


        /**
         * Hands the URL built from the fixed prefix and the item's path to any app that handles
         * ACTION_VIEW; startActivity throws ActivityNotFoundException if no app can handle it.
         */
        fun startDownload(url: String) {
            val uri = Uri.parse("http://media.example//" + url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        /**
         * Used by both infographics and video rows; VideoActivity receives the item in the "media"
         * extra.
         */
        fun startVideo(media: Media) {
            val intent = Intent(ctx!!, VideoActivity::class.java)
            intent.putExtra("media", media)
            startActivity(intent)
        }


        /**
         * Holds only the row view; onBindViewHolder looks up child views again on every bind.
         */
        inner class MediaHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

}
