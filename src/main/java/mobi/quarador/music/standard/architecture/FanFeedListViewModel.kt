/*
 * Keeps the fan feed list and the selected post in LiveData for the screens that observe them,
 * plus plain int fields that tell observers what kind of change just happened. updateFanFeedList
 * swaps in a whole new list, while updateFanFeed and removeFanFeed cast the held list to
 * ArrayList, edit it in place and post that same instance again. The selection is set by
 * updateFanFeed and findFanFeedById, and cleared by removeFanFeed. Every write to feedState comes
 * right before the list change it labels, so observers can read it when the list arrives.
 */
package mobi.quarador.music.standard.architecture

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import mobi.quarador.music.standard.model.FanFeedBean

class FanFeedListViewModel(application: Application) : AndroidViewModel(application) {

    // state to get feed
    // 0 - initiate
    // 1 - update
    // 3 - find fan feed
    // 4 - remove
    @JvmField var feedState: Int = 0
    @JvmField var pageIndex: Int = 0
    @JvmField var lastUpdateTime: Long = 0
    @JvmField var fanFeedFlag: Int = 0
    @JvmField var pendingCount: Int = 0
    @JvmField var selectedIndex: Int = -1

    @JvmField val fanFeedListLiveData = MutableLiveData<List<FanFeedBean>>()
    @JvmField val selectedFanFeedLiveData = MutableLiveData<FanFeedBean?>()

    init {
        // Starts with an empty ArrayList so the in-place edits and the !! in removeFanFeed have a
        // list to work on before any update arrives.
        if (fanFeedListLiveData.value == null)
            fanFeedListLiveData.value = ArrayList()
    }

    fun updateFanFeedList(listFanFeed: List<FanFeedBean>) {
        feedState = 1
        // Set at once (callers are on the main thread), so the fragment's finishLoading reads the new list
        fanFeedListLiveData.value = listFanFeed
    }

    fun updateFanFeed(fanFeed: FanFeedBean?) {
        // Posted before the null check, so a null clears the selection but leaves the list alone.
        selectedFanFeedLiveData.postValue(fanFeed)

        if (fanFeed == null) {
            return
        }
        // feedState becomes 3 only while fanFeedFlag is 0; any other flag, for example 2, sets it
        // back to 0.
        feedState = if (fanFeedFlag == 0) 3 else 0
        // find and replace it
        fanFeedListLiveData.value?.let {
            for (i in 0 until it.size) {
                val fanFeedBean = it[i]
                if (fanFeedBean.postIdLong == fanFeed.postIdLong) {
                    (fanFeedListLiveData.value as ArrayList<FanFeedBean>)[i] = fanFeed
                    // Posts the instance that was just changed, so observers get the new post at
                    // index i when the queued value is delivered on the main thread.
                    fanFeedListLiveData.postValue(fanFeedListLiveData.value)
                    break
                }
            }
        }
    }

    fun getFanFeedList(): List<FanFeedBean>? {
        return fanFeedListLiveData.value
    }

    fun findFanFeedById(postId: Long): FanFeedBean? {
        // Returns the current selection without scanning the list when its id already matches.
        if (selectedFanFeedLiveData.value?.postIdLong == postId)
            return selectedFanFeedLiveData.value
        fanFeedListLiveData.value?.let {
            for (feed in it) {
                if (feed.postIdLong == postId) {
                    // The selection is posted, so observers see it later, but the caller gets the
                    // match at once.
                    selectedFanFeedLiveData.postValue(feed)
                    return feed
                }
            }
        }
        return null
    }

    /** FanFeedAdapter.selectPost: a hidden, deleted or blocked post leaves the list at once. */
    fun setSelectedPost(fanFeedBean: FanFeedBean) {
        removeFanFeed(fanFeedBean)
    }

    fun removeFanFeed(fanFeedBean: FanFeedBean) {
        feedState = 4
        // Cleared with setValue, so the selection is gone before the list change is posted.
        selectedFanFeedLiveData.value = null
        fanFeedListLiveData.value!!.forEach {
            if (it.postIdLong == fanFeedBean.postIdLong) {
                // the fragment takes the row at pendingCount away
                pendingCount = fanFeedListLiveData.value!!.indexOf(it)
                (fanFeedListLiveData.value as ArrayList<FanFeedBean>).remove(it)
                fanFeedListLiveData.postValue(fanFeedListLiveData.value)
                // Leaves removeFanFeed straight after the first removal, so the forEach never
                // steps on over the changed list.
                return
            }
        }
    }

    companion object {
    }
}
