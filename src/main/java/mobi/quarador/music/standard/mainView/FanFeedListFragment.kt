/*
 * Shows a paged list of fan posts with playable videos and pull-to-refresh, backed by the app-wide
 * fanFeedListViewModel. The first page comes from initData or onRefresh and further pages from
 * onLoadMore, all through loadPage, which writes results into the view model's live data.
 * applyFeedList observes that data and uses feedState to choose a full reload, a range insert, a
 * single-row change or a removal, then resets feedState to 0. After each page loads,
 * loadSuperStars fetches supporters for the new posts, and a login event makes fetchStarsAndLoad
 * fetch the user's own star counts. EventBus events, registered from onViewCreated until
 * onDestroyView, drive refresh, scroll-to-top, row updates and the boost flow, whose listeners
 * toggle sendNotifyEnable and redraw the boosted row.
 */
package mobi.quarador.music.standard.mainView

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.Observer
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.util.LongSparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife

import quarador.android.a637.R

import io.swagger.client.fanfeed.model.FanFeedSuperstarList

import java.util.ArrayList
import java.util.HashMap

import mobi.quarador.music.api.ApiCallback
import mobi.quarador.music.api.ApiManager
import mobi.quarador.music.api.ListLoadListener
import mobi.quarador.music.standard.MainActivity
import mobi.quarador.music.standard.application.LoginListener
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.model.FanFeedBean
import mobi.quarador.music.standard.model.SuperStarBean
import mobi.quarador.music.standard.event.Action
import mobi.quarador.music.standard.event.ActionWrapper
import mobi.quarador.music.standard.event.EnabledEvent
import mobi.quarador.music.standard.event.FeedEvent
import mobi.quarador.music.standard.mainView.adapter.FanFeedAdapter
import mobi.quarador.music.standard.mainView.viewHolder.FanFeedHolder
import mobi.quarador.music.standard.util.FanFeedBoostManager
import mobi.quarador.music.standard.util.FeedUtil
import mobi.quarador.music.standard.util.account.AccountUploadHelper
import mobi.quarador.music.standard.util.extendobject.ToastUtil
import mobi.quarador.music.standard.util.extendobject.VideoRecyclerView
import mobi.quarador.music.standard.util.listener.ActionListener
import mobi.quarador.music.standard.util.listener.BoostEvent
import mobi.quarador.music.standard.util.listener.EndlessScrollListener
import mobi.quarador.music.standard.util.listener.LoadMoreFooter
import mobi.quarador.music.standard.video.VideoManager

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The fragment is its own refresh listener and load-more listener, so the SwipeRefreshLayout calls
 * onRefresh and the LoadMoreFooter calls onLoadMore.
 */
class FanFeedListFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, LoadMoreFooter.LoadMoreListener {
    @BindView(R.id.list_view)
    lateinit var recyclerView:VideoRecyclerView
    @BindView(R.id.notzz_list_swipelayout)
    lateinit var swipeRefreshLayout:SwipeRefreshLayout
    @BindView(R.id.tvNoData)
    lateinit var tvNoData:TextView
    /**
     * Kept between showings; showBoostPopup builds a new popup only when none exists or the
     * current one is not showing, so a visible popup is rebound in place.
     */
    var boostPopup : PopupWindow? = null
        get() = field
    /**
     * Built in onCreate, before any view exists; applyFeedList replaces its posts list when the
     * view model emits.
     */
    lateinit var adapter: FanFeedAdapter

    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Set while a refresh-style load runs; onLoadMore will not start while it or moreDataLoading
     * is true, and finishLoading clears both.
     */
    private var initDataLoading: Boolean = false
    private var moreDataLoading: Boolean = false
    /**
     * The position loadPage treats as a refresh: a request for exactly this value replaces the
     * list, while any other value appends. Reset to 1 in onCreateView and onRefresh.
     */
    private var pageIndex = 1
    /**
     * The last start position that returned no posts, or 0 after a non-empty result. Example: the
     * last post's nextStartPosition is 10 and that request comes back empty, so this becomes 10;
     * the next onLoadMore sees 10, asks for 13 instead and stores 13 on that post.
     */
    private var serverNoDataPosition = 0
    private lateinit var loadMoreFooter: LoadMoreFooter

    private lateinit var activity: Activity
    /**
     * Created when the fragment is constructed; it runs the delayed tasks: 200 ms video start, 333
     * ms scroll-to-top check, 2000 ms footer state and 1500 ms view logging.
     */
    private val handler = Handler()
    /**
     * True between onViewCreated and onDestroyView; fetchStarsAndLoad uses it to choose between
     * updating the adapter and writing counts into the view model.
     */
    private var viewCreated = false

    /**
     * One-shot callback run after own star counts load following a login success, then cleared; a
     * login failure clears it without calling it.
     */
    var loginCallback: LoginListener? = null
        get() = field
        set(cb) { field = cb }
    /**
     * Retry counter for failed supporter requests, shared across all loadSuperStars calls on this
     * fragment and reset to 0 by any success.
     */
    var retryCount = 0
        get() = field
    /**
     * Row holder passed with the last popupBoostWindow event; refreshBoostedPost redraws it
     * directly when it still shows the boosted post.
     */
    var pendingHolder: FanFeedHolder? = null
        get() = field

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs after the fragment is attached, so the host activity is expected here; the
        // !! throws if it is absent.
        activity = getActivity()!!
        initDataLoading = false
        moreDataLoading = false
        adapter = FanFeedAdapter(activity, Handler(), this)
        // A vertical snap preference of -1 is LinearSmoothScroller's snap-to-start, so a scroll to
        // position 0 aligns that row with the top edge.
        smoothScroller = object : LinearSmoothScroller(activity) {
            override fun getVerticalSnapPreference(): Int { return -1 }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The fragment, not its view, is the lifecycle owner, so observers would pile up each time
        // the view is recreated; removing them first keeps exactly one per live data.
        SysApplication.getInstance().fanFeedListViewModel.fanFeedListLiveData.removeObservers(this)
        SysApplication.getInstance().fanFeedListViewModel.fanFeedListLiveData.observe(this, Observer{
            list -> applyFeedList(list)
        })
        SysApplication.getInstance().hideFansViewModel.hiddenFans.removeObservers(this)
        SysApplication.getInstance().hideFansViewModel.hiddenFans.observe(this, Observer{
            set -> onFilterChanged(set)
        })
        val view = inflater.inflate(R.layout.feed_fragment, container, false)
        // Clears the shared paused flag, so the page-view event in onResume fires only after a
        // later onPause.
        isPaused = false
        pageIndex = 1

        ButterKnife.bind(this, view)

        tvNoData.text = String.format(getString(R.string.FanFeedDefaultPost), getString(R.string.FanFeed))
        swipeRefreshLayout.setColorSchemeResources(R.color.main_color)
        swipeRefreshLayout.setOnRefreshListener(this)
        layoutManager = LinearLayoutManager(activity)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.setAdapter(adapter)
        loadMoreFooter = LoadMoreFooter(activity, recyclerView, this)

        // When the view model already holds posts, such as when the view is rebuilt, they are
        // shown again without a request; otherwise the first page loads, but only when the network
        // is connected.
        var fanFeedlist = SysApplication.getInstance().fanFeedListViewModel.getFanFeedList()
        if (fanFeedlist == null || fanFeedlist.isEmpty()) {
            initDataLoading = false
            if (SysApplication.getInstance().isNetworkConnected()) {
                initData()
            }
        } else {
            adapter.notifyDataSetChanged()
            // Puts the footer in the same state finishLoading uses once loading ends.
            loadMoreFooter.setState(3)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // EventBus throws when an already registered subscriber registers again, so registration
        // is guarded; onDestroyView undoes it.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        viewCreated = true
        // The handler returns false, so the RecyclerView still receives every touch and scrolls
        // normally.
        recyclerView.setOnTouchListener { view: View, event: MotionEvent ->
            onRecyclerTouch(view, event)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // isPaused is set only in onPause, so "FanPV" is logged when the user comes back to the
        // page, not on the first resume after the view is created.
        if (isPaused) {
            isPaused = false
            // track page view
            SysApplication.getInstance().amplitudeClient.logEvent("FanPV")
        }
        // Each resume clears the tracked video and, 200 ms later, starts the video of the visible
        // row.
        scheduleScrollReset()
    }

    override fun onPause() {
        // Leaving the page stops playback and drops the audio registration so no video keeps
        // playing in the background.
        isPaused = true
        VideoManager.getInstance().stopPlayback()
        VideoManager.getInstance().unregisterAudio()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this)
        viewCreated = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(b: ActionWrapper) {
        StringBuilder("onAfterLoginEvent - isOnPause: ").append(isPaused)
        // A login success loads the user's own star counts for the current posts; a login failure
        // drops the pending login callback.
        when (b.action) {
            Action.loginSuccess -> fetchStarsAndLoad()

            Action.loginFail -> loginCallback = null
            else -> {}
        }
    }

    /**
     * Sends one key per loaded post to the superstar service and keeps, for each post, the count
     * of the entry whose member profile id equals the current user. Does nothing when no posts are
     * loaded. The result goes to the adapter while the view exists, or into the stored beans
     * otherwise, and then the pending login callback runs once.
     */
    private fun fetchStarsAndLoad() {
        val feeds = SysApplication.getInstance().fanFeedListViewModel.getFanFeedList()
        if (feeds.isNullOrEmpty()) return
        val postIdRequests = ArrayList<String>()
        for (fanFeed in feeds) {
            // Each key is the post id and user id joined by a hyphen and wrapped in double quotes;
            // post 42 and user 7 give "42-7" with the quotes included.
            postIdRequests.add("\"" + fanFeed.postId + "-" + SysApplication.userId + "\"")
        }
        // sendNotifyEnable(true) at the start pairs with sendNotifyEnable(false) when the request
        // succeeds; both calls are skipped while paused.
        if (!isPaused) {
            SysApplication.getInstance().sendNotifyEnable(true)
        }
        ApiManager.getInstance().getFanFeedClient()
            .getSuperstarsPerUser(postIdRequests, object : ApiCallback {
                override fun onSuccess(resultObj: Any?) {
                    val starMap = LongSparseArray<Int>()
                    for (superstar in resultObj as List<FanFeedSuperstarList>) {
                        for (list in superstar.getSuperstarList()) {
                            // Only the first matching entry per post is used; posts with no entry
                            // for this user get no value in the map.
                            if (list.getMemberAppProfileId().toLong() == SysApplication.userId) {
                                starMap.put(superstar.getPostId(), list.getSuperstar())
                                break
                            }
                        }
                    }
                    if (viewCreated && adapter != null) {
                        adapter.updateMyStars(starMap)
                    } else {
                        // With no view, counts go straight into the beans, defaulting to 0 for
                        // posts missing from the map, and the list is pushed back so a later view
                        // sees them.
                        val fanFeeds = SysApplication.getInstance().fanFeedListViewModel.getFanFeedList()
                        if (fanFeeds != null) {
                            for (fanFeed in fanFeeds) {
                                fanFeed.selfSuperstarCount = starMap.get(fanFeed.postId, 0)
                            }
                            SysApplication.getInstance().fanFeedListViewModel.updateFanFeedList(fanFeeds)
                        }
                    }
                    if (!isPaused) {
                        SysApplication.getInstance().sendNotifyEnable(false)
                    }
                    // Copied to a local so the null check holds while the callback runs; it is
                    // cleared afterwards so it fires only once.
                    val callback = loginCallback
                    if (callback != null) {
                        callback.loginSuccess()
                        loginCallback = null
                    }
                }

                override fun onFailure(resultObj: Any?) {
                    // A failure always clears the flag, even while paused, and leaves
                    // loginCallback pending for a later success.
                    SysApplication.getInstance().sendNotifyEnable(false)
                }
            })
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(h: FeedEvent) {
        // createPostSuccess and refresh both reload from the first position through the same path
        // as a pull-to-refresh.
        when (h.action) {
            Action.createPostSuccess,
            Action.refresh ->
                onRefresh()

            Action.notifyItemChanged -> {
                if (adapter == null) return
                // firstValue carries a post id; values of 0 or below are ignored, and only the
                // first post with that id is updated.
                var b = h.firstValue
                if (b > 0L) {
                    val size = adapter.posts.size
                    for (n in 0 until size) {
                        val post = adapter.posts[n]
                        if (post.postId == b) {
                            val holder = adapter.recyclerView.findViewHolderForAdapterPosition(n)
                            // A row on screen gets only its star count refreshed in place; a row
                            // not currently bound is simply marked changed so it rebinds when
                            // shown.
                            if (holder is FanFeedHolder) {
                                holder.refreshStarCount(post.selfSuperstarCount)
                            } else {
                                adapter.notifyItemChanged(n)
                            }
                            break
                        }
                    }
                }
            }


            Action.scrollToTop -> { // scroll to top of the list
                // Smooth-scrolls to row 0 with top snapping; after 333 ms scrollToTopOfList checks
                // whether row 0 is fully visible and jumps there if not.
                val scroller = smoothScroller
                scroller.targetPosition = 0
                layoutManager.startSmoothScroll(scroller)
                handler.postDelayed({ scrollToTopOfList() }, 333)
            }

            Action.popupBoostWindow -> { // show the Boost Options dialog
                // firstValue is the post id; the event is dropped when the view model has no such
                // post.
                val feedId = h.firstValue
                val post1 = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(feedId)
                if (post1 == null) {
                    return
                } else {
                    pendingHolder = h.feed
                    // With no own stars on the post yet, the boost request is sent at once through
                    // a fresh or cached record with its star count set to 0; the options popup
                    // opens only when that request fails with an isNoCredit entry, or directly
                    // when the user already has stars.
                    if (post1.selfSuperstarCount == 0) {
                        FanFeedBoostManager.getInstance()
                            .callBoostApi(getOrCreateBoostRecord(feedId, 0), 1,
                                object : ActionListener {
                                    override fun onEvent(fanFeedAction: BoostEvent, params: HashMap<String, Any>?) {
                                        when (fanFeedAction) {
                                            BoostEvent.onFail -> {
                                                if (params != null && params.containsKey("isNoCredit")) {
                                                    // show Boost Options
                                                    showBoostPopup(feedId)
                                                }
                                                SysApplication.getInstance().sendNotifyEnable(false)
                                            }

                                            // The flag is turned on while the boost request runs
                                            // and turned off on cancel or failure; success turns
                                            // it off inside refreshBoostedPost.
                                            BoostEvent.onCallApiStart ->
                                                SysApplication.getInstance().sendNotifyEnable(true)

                                            BoostEvent.onCancel ->
                                                SysApplication.getInstance().sendNotifyEnable(false)
                                            else -> {
                                            }
                                        }
                                    }

                                    override fun onStatusChanged(status: Int) {
                                        // update Fan Feed post
                                        refreshBoostedPost(this@FanFeedListFragment, feedId, SysApplication.getInstance().isFirstLike())
                                    }
                                })
                    } else {
                        showBoostPopup(feedId)
                    }
                }
            }

            Action.notifyDataSetChanged -> {
                if (adapter == null) return
                adapter.notifyDataSetChanged()
            }
            else -> {}
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // When the page stops being visible to the user after its view exists, playback stops;
        // becoming visible again does not restart it here.
        if (!getUserVisibleHint() && viewCreated) {
            VideoManager.getInstance().stopPlayback()
        }
    }

    private fun onRecyclerTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // When a touch ends or is cancelled, an EnabledEvent reports whether the
                // MainActivity app bar is expanded; any other host activity reports true.
                var shownToBar = if (activity is MainActivity)
                    (activity as MainActivity).isAppBarExpanded else true
                EventBus.getDefault().post(EnabledEvent(shownToBar))
            }
        }
        return false
    }

    fun scheduleScrollReset() {
        // Clears the video id tracked by VideoManager by setting it to -1, then after 200 ms lets
        // the list start the visible row's video.
        if (recyclerView == null) return
        VideoManager.getInstance().feedId = -1L
        handler.postDelayed({ refreshRecycler() }, 200)
    }

    private fun refreshRecycler() {
        // The video starts only when MainActivity is the current activity, so a delayed call that
        // runs after another screen opens plays nothing.
        if (SysApplication.getInstance().currentActivity is MainActivity) {
            recyclerView.playVisibleVideo()
        }
    }

    override fun onLoadMore() {
        val isLoading = swipeRefreshLayout.isRefreshing()
        StringBuilder("onBottom - isDataLoading: ").append(initDataLoading).append(", isRefreshing: ").append(isLoading)
        // Pages are requested only when no load is running and at least one post exists, because
        // the next position comes from the last post's nextStartPosition.
        if (!initDataLoading && !moreDataLoading) {
            val feeds = SysApplication.getInstance().fanFeedListViewModel.getFanFeedList()
            val size = feeds?.size ?: 0
            if (size > 0) {
                var feed = feeds!!.get(size - 1)
                var nextStartPosition = feed.nextStartPosition
                if (nextStartPosition == serverNoDataPosition) {
                    StringBuilder("onBottom - serverNoDataPosition: ").append(serverNoDataPosition)
                    // Skips 3 positions past the one that last came back empty and stores the new
                    // value on the post, so repeated scrolls keep moving forward.
                    nextStartPosition += 3
                    feed.nextStartPosition = nextStartPosition
                }
                StringBuilder("loadMoreData(").append(nextStartPosition).append(") - isInitDataLoading: ")
                        .append(initDataLoading).append(", isMoreDataLoading: ").append(moreDataLoading)
                // When the network check returns false, no request is made and the footer switches
                // to state 4 after 2 seconds.
                if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
                    handler.postDelayed({ showFooterLoading() }, 2000)
                } else {
                    if (initDataLoading || moreDataLoading) return
                    // Set before the request so a second scroll callback that arrives while it
                    // runs is ignored; finishLoading clears it.
                    moreDataLoading = true
                    loadPage(nextStartPosition)
                }
            }
        }
    }


    /**
     * Applies one live-data emission based on the view model's feedState. States 0 and 1 replace
     * the list, 2 appends, 3 redraws only the selected post's row, and 4 removes the row at
     * pendingCount unless it is -1. In states 3 and 4 the adapter's list is not reassigned here.
     */
    private fun applyFeedList(feeds: List<FanFeedBean>?) {
        if (adapter != null) {
            val controller = SysApplication.getInstance().fanFeedListViewModel
            when (controller.feedState) {
                0, 1 -> {
                    adapter.posts = feeds
                    adapter.notifyDataSetChanged()
                }
                2 -> { // pagination append
                    // The old count must be read before posts is replaced. Example: 20 rows before
                    // and 30 after gives notifyItemRangeInserted(20, 10).
                    val adapterCount = adapter.getItemCount()
                    adapter.posts = feeds
                    adapter.notifyItemRangeInserted(adapterCount, adapter.posts.size - adapterCount)
                }
                3 -> {
                    val feed = controller.selectedFanFeedLiveData.value
                    if (feed != null) {
                        for (i in 0 until (adapter.getItemCount())) {
                            // Only the first row whose post id matches the selected post is
                            // redrawn.
                            if (feed.postId == (adapter.getPost(i)).postId) {
                                adapter.notifyItemChanged(i)
                                break
                            }
                        }
                    }
                }
                4 -> {
                    if (controller.pendingCount != -1) {
                        adapter.notifyItemRemoved(controller.pendingCount)
                    }
                }
            }
        }
        // Reset after every emission, even when nothing was drawn, so the next emission is a full
        // reload unless the code that emits it sets feedState again first.
        val viewModel = SysApplication.getInstance().fanFeedListViewModel
        viewModel.feedState = 0
        viewModel.fanFeedFlag = 0
    }

    private fun initData() {
        StringBuilder("initData(").append(pageIndex).append(") - isInitDataLoading: ").append(initDataLoading)
                .append(", isMoreDataLoading: ").append(moreDataLoading)
        // Ignored while a refresh is running; the spinner stays on until finishLoading.
        if (initDataLoading) return
        initDataLoading = true
        this.swipeRefreshLayout.setRefreshing(true)
        loadPage(pageIndex)
    }

    /**
     * Ends every load path, whether the result is empty, non-empty or an exception. It shows the
     * no-data text only when the stored list is null or empty, stops the spinner and clears both
     * loading flags.
     */
    private fun finishLoading() {
        val fanFeedList = SysApplication.getInstance().fanFeedListViewModel.getFanFeedList()
        tvNoData.setVisibility(if (fanFeedList != null && fanFeedList.size != 0) View.GONE else View.VISIBLE)
        swipeRefreshLayout.setRefreshing(false)
        initDataLoading = false
        moreDataLoading = false
        loadMoreFooter.setState(3)
    }

    private fun showFooterLoading() {
        loadMoreFooter.setState(4)
    }

    /**
     * Requests one page starting at the given position. A value equal to pageIndex replaces the
     * whole list, while any other value appends to a copy of it; both paths then fetch supporters
     * for the new posts only.
     */
    private fun loadPage(page: Int) {
        try {
            ApiManager.getInstance().queryForumConfig(page, object : ListLoadListener {
                override fun onLoaded(feeds: MutableList<FanFeedBean>?) {
                    if (feeds == null || feeds.size <= 0) {
                        // An empty answer records this position so onLoadMore can step past it.
                        serverNoDataPosition = page
                        if (page == pageIndex) {
                            // reset next starting position
                            pageIndex += 3
                        }
                    } else {
                        if (page == pageIndex) { // refresh
                            // On a refresh the tracked video is cleared, the list replaced, the
                            // selected post cleared and the visible video restarted after 200 ms.
                            resetVideoPosition()
                            SysApplication.getInstance().fanFeedListViewModel.updateFanFeedList(feeds)
                            SysApplication.getInstance().fanFeedListViewModel.selectedFanFeedLiveData.value = null
                            scheduleScrollReset()
                        } else { // append to list
                            val controller = SysApplication.getInstance().fanFeedListViewModel
                            // feedState must be set to 2 before postValue so that applyFeedList
                            // treats the emission as an append rather than a full reload. The list
                            // is grown in a copy, so the adapter keeps the old count until then.
                            controller.feedState = 2
                            // The !! requires the live data to already hold a list; an append is
                            // only requested after posts exist, because onLoadMore reads the last
                            // post first.
                            val fanFeeds = ArrayList<FanFeedBean>(controller.fanFeedListLiveData.value!!)
                            fanFeeds.addAll(feeds)
                            controller.fanFeedListLiveData.postValue(fanFeeds)
                        }
                        // Only the posts in this page are sent for supporter data, not the whole
                        // list.
                        loadSuperStars(this@FanFeedListFragment, feeds)
                        serverNoDataPosition = 0
                    }
                    finishLoading()
                }

                override fun onEmpty() {
                    finishLoading()
                }
            })
        } catch (e: Exception) {
            // Catches only exceptions thrown while starting the request; the loading flags and
            // spinner are still cleared.
            Log.e(TAG, "getData - Exception: $e")
            finishLoading()
        }
    }

    /**
     * Offline, the spinner is stopped at once and the list is kept; otherwise loading restarts
     * from position 1.
     */
    override fun onRefresh() {
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            swipeRefreshLayout.setRefreshing(false)
            return
        }
        pageIndex = 1
        initData()
    }


    private fun showBoostPopupFromView(postId: Long, anchor: View) {
        showBoostPopup(postId)
    }

    /**
     * Opens or rebinds the boost options popup for one post and shows it at the bottom of the
     * activity window. It returns early when the post is unknown or the activity is finishing.
     * Each of the three listeners turns sendNotifyEnable on for a click or a request start and off
     * for cancel, dialogs or failure. A failure with isNoCredit reopens this popup.
     */
    private fun showBoostPopup(postId: Long) {
        val post = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(postId)
        if (post == null) return
        if (activity.isFinishing()) return
        if (boostPopup == null || !boostPopup!!.isShowing()) {
            boostPopup = FeedUtil.createBoostOptionPopup(activity)
        }

        val selfStars = post.selfSuperstarCount
        // Computed from the post's first entry, the user id and the user's own stars; when the
        // result is 0 or less, null is passed instead of a listener, and the same holds for step
        // below.
        val boostTop1Stars = FeedUtil.calcBoostTop1Stars(FeedUtil.firstEntryOf(post), SysApplication.userId, selfStars)
        val step = FeedUtil.getBoostStep()
        FanFeedBoostManager.getInstance().bindPopupButtons(
            activity,
            getOrCreateBoostRecord(post.postId, selfStars),
            boostPopup,
            boostTop1Stars,
            if (boostTop1Stars > 0) {
                object : ActionListener {
                    override fun onEvent(evt: BoostEvent, params: HashMap<String, Any>?) {
                        when (evt) {
                            BoostEvent.onClick -> {
                                SysApplication.getInstance().amplitudeClient.logEvent("FanPostBoostMenuItemTap", params)
                                SysApplication.getInstance().sendNotifyEnable(true)
                            }

                            BoostEvent.onCancel, BoostEvent.onShowConfirmDialog, BoostEvent.onShowNoCreditDialog ->
                                SysApplication.getInstance().sendNotifyEnable(false)

                            BoostEvent.onFail -> {
                                if (params != null && params.containsKey("isNoCredit")) {
                                    // show Boost Options
                                    showBoostPopup(postId)
                                }
                                SysApplication.getInstance().sendNotifyEnable(false)
                            }
                            BoostEvent.onCallApiStart ->
                                SysApplication.getInstance().sendNotifyEnable(true)
                            else -> { }

                        }
                    }

                    /**
                     * After a successful boost the row is redrawn and the popup reopened through
                     * refreshBoostedPost, and the "completed to first" toast is shown.
                     */
                    override fun onStatusChanged(status: Int) {
                        // update Fan Feed post
                        refreshBoostedPost(this@FanFeedListFragment, postId, false)
                        // show success pop up
                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed_to_first, 0)
                            .show()
                    }
                }
            } else {
                null
            },
            step,
            if (step > 0) {
                object : ActionListener {
                    override fun onEvent(evt: BoostEvent, params: HashMap<String, Any>?) {
                        when (evt) {
                            BoostEvent.onClick -> {
                                SysApplication.getInstance().amplitudeClient.logEvent("FanPostBoostMenuItemTap", params)
                                SysApplication.getInstance().sendNotifyEnable(true)
                            }
                            BoostEvent.onCallApiStart -> SysApplication.getInstance().sendNotifyEnable(true)

                            BoostEvent.onCancel, BoostEvent.onShowConfirmDialog, BoostEvent.onShowNoCreditDialog ->
                                SysApplication.getInstance().sendNotifyEnable(false)
                            BoostEvent.onFail -> {
                                if (params != null && params.containsKey("isNoCredit")) {
                                    // show Boost Options
                                    showBoostPopup(postId)
                                }
                                SysApplication.getInstance().sendNotifyEnable(false)
                            }

                            else -> {}
                        }
                    }

                    override fun onStatusChanged(status: Int) {
                        // update the view
                        refreshBoostedPost(this@FanFeedListFragment, postId, false)
                        // show toast
                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed, 0)
                            .show()
                    }
                }
            } else {
                null
            },
            object : ActionListener {
                override fun onEvent(evt: BoostEvent, params: HashMap<String, Any>?) {
                    when (evt) {
                        BoostEvent.onClick -> {
                            SysApplication.getInstance().amplitudeClient.logEvent("FanPostBoostMenuItemTap", params)
                            SysApplication.getInstance().sendNotifyEnable(true)
                        }

                        BoostEvent.onReleaseLongPress ->
                            SysApplication.getInstance().amplitudeClient.logEvent("FanPostBoostMenuItemPress", params)

                        BoostEvent.onCancel, BoostEvent.onShowConfirmDialog, BoostEvent.onShowNoCreditDialog ->
                            SysApplication.getInstance().sendNotifyEnable(false)

                        BoostEvent.onFail -> {
                            if (params != null && params.containsKey("isNoCredit")) {
                                // show Boost Options
                                showBoostPopup(postId)
                            }
                            SysApplication.getInstance().sendNotifyEnable(false)
                        }
                        BoostEvent.onCallApiStart ->
                            SysApplication.getInstance().sendNotifyEnable(true)
                        else -> {}
                    }
                }

                // Runs after a boost succeeds; the status number chooses the message.
                override fun onStatusChanged(status: Int) {
                    // update the record
                    refreshBoostedPost(this@FanFeedListFragment, postId, false)
                    // show success pop up
                    if (status == 1) {
                        // Boost +1
                        ToastUtil.makeToastFromResource(activity, R.string.boost_completed_add_one, 0)
                            .show()
                    } else {
                        // Boost +N
                        ToastUtil.makeToast(activity, String.format(getString(R.string.boost_completed_add_N), status.toString(),
                                getString(R.string.CurrencySuperstar)), 0).show()
                    }

                }
            }
        )

        // Anchored to the activity's window at the bottom.
        boostPopup?.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0)
    }

    private fun scrollToPosition(position: Int) {
        // Positions outside 0..end scroll to the last row instead.
        val end = adapter.getItemCount() - 1
        if (position >= 0 && position <= end) {
            recyclerView.scrollToPosition(position)
        } else {
            recyclerView.scrollToPosition(end)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(h: AccountUploadHelper?) {
        if (adapter != null) adapter.notifyDataSetChanged()
    }


    /**
     * Runs 333 ms after the smooth scroll starts. If row 0 is already fully visible, only the
     * video restarts; otherwise the list jumps to row 0 on the next frame.
     */
    private fun scrollToTopOfList() {
        if (adapter != null && recyclerView != null) {
            val layoutManager = recyclerView.getLayoutManager()
            if (layoutManager is LinearLayoutManager) {
                val firstVisibleItemPosition = (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                if (firstVisibleItemPosition == 0) {
                    scheduleScrollReset()
                    return
                }
            }
            recyclerView.post { scrollToPosition(0) }
        }
    }

    protected var scrollListener: RecyclerView.OnScrollListener = object : EndlessScrollListener() {
        @SuppressLint("ApplySharedPref")
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
        }

        // Picks rows to log as viewed. Every fully visible row is queued; when none is fully
        // visible, one row is chosen by where the last visible row starts. Example: on a
        // 1920-pixel screen the centre is 960, so a last row starting at 1200 means the first row
        // fills most of the screen and is the one queued.
        override fun onVisibleRangeChanged(firstVisible: Int, lastVisible: Int, firstCompletelyVisible: Int, lastCompletelyVisible: Int) {
            if (firstCompletelyVisible >= 0) {
                for (i in firstCompletelyVisible..lastCompletelyVisible) {
                    scheduleCheck(i)
                }
            } else {
                if (firstVisible == lastVisible) {
                    scheduleCheck(firstVisible)
                    return
                }
                val screenCenter = SysApplication.getInstance().screenHeight / 2
                val location = IntArray(2)
                val itemView = layoutManager.findViewByPosition(lastVisible)
                // The last visible position is expected to have a laid-out view; the !! throws if
                // it does not.
                itemView!!.getLocationInWindow(location)
                val y = location[1]
                if (y > screenCenter) {
                    scheduleCheck(firstVisible)
                } else {
                    scheduleCheck(lastVisible)
                }
            }
        }

        private fun scheduleCheck(position: Int) {
            // The view is logged 1.5 seconds later, from the fragment's handler.
            handler.postDelayed({ checkVisible(position) }, 1500)
        }

        private fun checkVisible(position: Int) {
            val rv = recyclerView ?: return
            // At run time only the page name and the paused flag are checked; the position itself
            // is not checked again for visibility.
            if (!"SocialMedia".equals(MainActivity.pageName, ignoreCase = true) || isPaused) return
            val adapter = rv.adapter
            if (adapter is FanFeedAdapter) {
                adapter.logPostView(position)
            }
        }
    }

    private fun onFilterChanged(hiddenIds: Set<*>?) {
        // A change to the set of hidden fans redraws every row through the adapter.
        val activeAdapter = adapter ?: return
        activeAdapter.notifyDataSetChanged()
    }

    /**
     * Assigned in onCreate and reused for every scroll-to-top event.
     */
    private lateinit var smoothScroller: RecyclerView.SmoothScroller

    companion object {
        @JvmField
        var isPaused = false
        private const val TAG = "FanFeedListFragment"

        /**
         * Looks up the cached boost record for this post and user under cache kind 1 and builds,
         * loads and caches one when absent. The star count is overwritten on every call, so the
         * caller's value always wins over the cached one.
         */
        private fun getOrCreateBoostRecord(postId: Long, userStars: Int): SuperStarBean {
            var record = SysApplication.getInstance().getFeedCacheItem(1, postId, SysApplication.userId)
            if (record == null) {
                record = SuperStarBean()
                record.postId = postId
                record.userId = SysApplication.userId
                record = record.loadMyProfile()
                SysApplication.getInstance().putFeedCacheItem(1, postId, SysApplication.userId, record)
            }
            record.starCount = userStars
            return record
        }

        fun resetVideoPosition() {
            // Sets the tracked video id to -1, the same value scheduleScrollReset uses.
            if (VideoManager.getInstance() != null) {
                VideoManager.getInstance().feedId = -1L
            }
        }

        /**
         * Redraws a post after a boost succeeds. If pendingHolder is still bound to that post's
         * position, its star total, avatars and own count are set directly; otherwise the row is
         * marked changed. It then shows either the first-like explanation, which clears the
         * first-like flag and opens the boost popup from its callback, or the boost popup itself,
         * and always turns the flag off.
         */
        private fun refreshBoostedPost(fragment: FanFeedListFragment, postId: Long, isBoostCompleteToFirst: Boolean) {
            val post = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(postId)
            if (post != null && fragment.adapter != null) {
                val activeHolder = fragment.pendingHolder
                val index = fragment.adapter.posts.indexOf(post)
                if (activeHolder != null && index >= 0 && activeHolder.adapterPosition == index) {
                    activeHolder.tvStarCount.setText(post.superstarCount.toString())
                    activeHolder.bindFanAvatars(post.getSuperStars())
                    activeHolder.setMyStarCount(post.selfSuperstarCount)
                } else {
                    if (index >= 0) {
                        fragment.adapter.notifyItemChanged(index)
                    }
                }
            }
            if (isBoostCompleteToFirst) {
                SysApplication.getInstance().clearFirstLike()
                FeedUtil.createBoostExplainPopup(fragment.activity) { view ->
                    fragment.showBoostPopupFromView(postId, view)
                }
            } else {
                fragment.showBoostPopup(postId)
            }
            SysApplication.getInstance().sendNotifyEnable(false)
        }

        /**
         * Fetches supporter lists for the given posts, limited by getHistoryLimit. On success it
         * skips all work when the view model has no posts, then gives each adapter post with an
         * entry its list and marks it as downloaded. Visible rows get new avatars in place, and
         * other rows are marked changed. A failure retries with the same posts while retryCount is
         * below 3.
         */
        private fun loadSuperStars(fragment: FanFeedListFragment, fanFeeds: MutableList<FanFeedBean>) {
            val postIds = FeedUtil.extractPostIds(fanFeeds)
            try {
                ApiManager.getInstance().getPostSuperstars(postIds, SysApplication.getHistoryLimit(),
                    object : ApiCallback {
                        override fun onSuccess(resultObj: Any?) {
                            fragment.retryCount = 0
                            val feedList = SysApplication.getInstance().fanFeedListViewModel.getFanFeedList()
                            // don't do an update when there is no post
                            if (feedList.isNullOrEmpty()) return

                            val superStarMap = FeedUtil.parseSuperstarLists(resultObj as List<FanFeedSuperstarList>)
                            val activeAdapter = fragment.adapter
                            if (activeAdapter == null) {
                                // Without an adapter the lists are attached to the beans from this
                                // page only.
                                FeedUtil.attachSuperstars(fanFeeds, superStarMap)
                                return
                            }
                            for (n in 0 until (activeAdapter.posts.size)) {
                                val post = activeAdapter.posts[n]
                                val superStars =  superStarMap.get(post.postId)
                                if (superStars != null) {
                                    post.superStarList = superStars
                                    post.isDownloadTopFans = true
                                    val holder = activeAdapter.recyclerView.findViewHolderForAdapterPosition(n)
                                    if (holder is FanFeedHolder) {
                                        holder.bindFanAvatars(post.getSuperStars())
                                    } else {
                                        activeAdapter.notifyItemChanged(n)
                                    }
                                }
                            }
                        }

                        override fun onFailure(resultObj: Any?) {
                            // The counter is shared and reset only by a success, so four failures
                            // in a row lead to three retries and then stop.
                            if (fragment.retryCount < 3) {
                                fragment.retryCount++
                                loadSuperStars(fragment, fanFeeds)
                            }
                        }
                    })
            } catch (e: Exception) {
                Log.e(TAG, "getData - Exception: $e")
            }
        }
    }
}
