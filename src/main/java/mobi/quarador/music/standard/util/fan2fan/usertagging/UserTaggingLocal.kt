/*
 * Searches, in memory, the author names of feed comments and replies and a list of super-star
 * users, matching the query against the start of any word in a name. Matches are turned into
 * F2FBean rows, duplicates by user_id are dropped, and the rows are sorted by nick_name.
 * updateData must be called before fetchData will find anything. appendData adds items on top of
 * the list from the last updateData.
 */
package mobi.quarador.music.standard.util.fan2fan.usertagging

import android.util.Log
import io.swagger.client.fanfeed.model.FanFeedComment
import io.swagger.client.fanfeed.model.FanFeedReply
import io.swagger.client.feed.model.FeedComment
import io.swagger.client.feed.model.FeedReply
import java.security.InvalidParameterException
import java.util.regex.Pattern
import mobi.quarador.music.standard.model.SuperStarBean
import mobi.quarador.music.standard.util.fan2fan.F2FBean

object UserTaggingLocal : IUserTagging {

    private var TAG: String = "UserTaggingLocal"
    private var superList: List<SuperStarBean> = arrayListOf()
    private var itemList: List<Any> = arrayListOf()
    private var oriItemList: List<Any> = arrayListOf()

    private fun findNameInLocal(keyName: String, name: String?): Boolean {
        if (name.isNullOrEmpty()) {
            return false
        }

        try {
            // Pattern.quote makes regex characters in the query literal, and ^ anchors the match
            // to the start of a word: "an" matches "Joe Anderson" through "anderson" but not
            // "Diana".
            val pattern = Pattern.compile("^${Pattern.quote(keyName.toLowerCase())}")
            // Words are split on single spaces only, so a name joined by another separator counts
            // as one word.
            val matchSplits = name.toLowerCase().split(" ")
            for (ms in matchSplits) {
                if (pattern.matcher(ms).find()) { return true }
            }

            return false
        }
        catch (e: Exception) {
            Log.e(TAG, "findNameInLocal - e: $e")
            return false
        }
    }

    private fun getLocalItemUsers(queryText: String): List<F2FBean> {
        // Items of any type other than these four keep a null name, and findNameInLocal drops them
        // here before the mapping below.
        val tmpList = itemList.filter { ii ->
            // Take the author's display name from each item type
            var tiName: String? = null
            when (ii) {
                is FeedComment -> tiName = ii.author.displayName
                is FanFeedComment -> tiName = ii.user.displayName
                is FeedReply -> tiName = ii.author.displayName
                is FanFeedReply -> tiName = ii.user.displayName
            }

            findNameInLocal(queryText, tiName)
        }

        val tmpToLocal = tmpList.map { ii ->
            val fb = F2FBean()
            when (ii) {
                is FeedComment -> {
                    fb.user_id = ii.author.userId
                    fb.account_type = 0
                    fb.nick_name = ii.author.displayName
                    fb.user_icon = ii.author.portraitUrl
                }
                is FanFeedComment -> {
                    fb.user_id = ii.user.memberAppProfileId
                    fb.account_type = 0
                    fb.nick_name = ii.user.displayName
                    fb.user_icon = ii.user.userIcon
                }
                is FeedReply -> {
                    fb.user_id = ii.author.userId
                    fb.account_type = 0
                    fb.nick_name = ii.author.displayName
                    fb.user_icon = ii.author.portraitUrl
                }
                is FanFeedReply -> {
                    fb.user_id = ii.user.memberAppProfileId
                    fb.account_type = 0
                    fb.nick_name = ii.user.displayName
                    fb.user_icon = ii.user.userIcon
                }
                else -> throw InvalidParameterException()
            }

            fb
        }

        return tmpToLocal
    }

    private fun getLocalSuperUsers(queryText: String): List<F2FBean> {
        val tmpList = superList.filter { findNameInLocal(queryText, it.userName) }

        val tmpToLocal = tmpList.map { ii ->
            val fb = F2FBean()
            fb.user_id = ii.userId
            fb.account_type = 0
            fb.nick_name = ii.userName
            fb.user_icon = ii.userIcon
            fb.isSuperFan = ii.isSuperFan

            fb
        }

        return tmpToLocal
    }

    override fun fetchData(name: String, byServer: Boolean): List<F2FBean> {
        // An empty query matches the start of every word, so this returns all super users with a
        // non-empty name and skips comment authors.
        if (name == "")
            return getLocalSuperUsers(name).sortedBy { it.nick_name }

        val commentUsers = getLocalItemUsers(name)
        val superUsers = getLocalSuperUsers(name)
        // Comment authors come first, so when a user_id appears in both lists the comment-based
        // row is kept and the super user's isSuperFan is lost.
        val all = commentUsers + superUsers
        val map = HashSet<Any?>()
        val result = arrayListOf<F2FBean>()
        for (obj in all) {
            // add returns false for an id that is already in the set; only the first row with a
            // null user_id survives.
            if (map.add(obj.user_id))
                result.add(obj)
        }

        // The sort is stable and puts null names first, so rows with equal names keep the
        // comment-then-super order.
        return result.sortedBy { it.nick_name }
    }

    /// ACCESSOR

    override fun clearResult() {
    }

    fun updateData(itemList: List<Any>, superList: List<SuperStarBean>) {
        this.itemList = itemList
        this.superList = superList
        // Keeping the base list means appendData always builds on it: after appendData(B) and then
        // appendData(C), the list is base + C, not base + B + C.
        oriItemList = itemList
        clearResult()
    }

    fun appendData(itemList: List<Any>) {
        this.itemList = oriItemList + itemList
        clearResult()
    }
}
