/*
 * Pages through a user search for tagging. Each fetchData call sends one blocking search request
 * with the pattern, the forum id and a running offset, converts the hits to F2FBean rows and
 * appends them to one shared list, which it returns. The Retrofit client and API proxy are built
 * lazily on first use and then reused. clearResult resets the offset and the list; without it,
 * offsets and rows carry over from the previous query.
 */
package mobi.quarador.music.standard.util.fan2fan.usertagging

import android.util.Log

import quarador.android.a637.R

import io.swagger.client.baboon.api.BaboonApi
import io.swagger.client.baboon.model.BaboonSearchQuery
import io.swagger.client.baboon.model.BaboonSearchResult

import mobi.quarador.music.api.ApiManager
import mobi.quarador.music.standard.application.SysApplication
import mobi.quarador.music.standard.server.EnvManager
import mobi.quarador.music.standard.util.fan2fan.F2FBean

import retrofit2.Converter
import retrofit2.Retrofit

object UserTaggingServer : IUserTagging {
    private val TAG = "UserTaggingServer"

    private const val DEFAULT_LIMIT = 20
    /**
     * Built once, so the access ticket read at creation stays in the HTTP client for every later
     * request.
     */
    private var retrofit: Retrofit? = null
    private var baboonApi: BaboonApi? = null
    private var searchBean: BaboonSearchResult? = null
    /**
     * Grows by the limit after each non-null response body, e.g. 0, then 20, then 40, even when a
     * page returns fewer than 20 hits.
     */
    private var currentOffset = 0
    /**
     * fetchData returns this same mutable object, so callers holding it see later appends and
     * clears.
     */
    private val searchResult = mutableListOf<F2FBean>()

    private fun setClientTicket() {
        val clientTicket = ApiManager.getInstance().accessTicket
        createRetrofit(clientTicket)
    }

    private fun createRetrofit(clientTicket: String) {
        retrofit = Retrofit.Builder()
                .baseUrl("%s/baboon/v1/".format(EnvManager.getApiUrl()))
                .addConverterFactory(SysApplication.getGsonConverterFactory() as Converter.Factory)
                .client(SysApplication.getInstance().getApiClient(clientTicket))
                .build()
    }

    private fun getBaboonApi(): BaboonApi? {
        if (baboonApi == null) {
            if (retrofit == null) {
                setClientTicket()
            }
            baboonApi = retrofit?.create(BaboonApi::class.java)
        }
        return baboonApi
    }

    @Synchronized
    override fun fetchData(name: String, cont: Boolean): List<F2FBean> {
        var f2fBeanList: List<F2FBean>? = null
        var res: F2FBean

        // This call sits outside the try block, so exceptions from the blocking execute reach the
        // caller uncaught.
        fetchResult(name)

        try {
            val baboonModelSearchResult = searchBean
            val resultList = baboonModelSearchResult?.results

            when {
                (baboonModelSearchResult != null && (resultList != null && resultList.isEmpty()) && !cont) -> {
                    res = F2FBean()
                    res.user_id = -1L
                    res.account_type = 0
                    res.nick_name = SysApplication.getInstance().getString(R.string.TaggingNoResult)
                    res.user_icon = ""
                    res.isSuperFan = false

                    // reset search result and add empty result when there's no result
                    searchResult.clear()
                    searchResult.add(res)
                }
                (resultList != null) -> {
                    f2fBeanList = resultList.map {
                        res = F2FBean()
                        res.user_id = it.userId
                        res.account_type = 0
                        res.nick_name = it.displayName
                        res.user_icon = it.portraitUrl
                        res.isSuperFan = it.isSuperFan
                        res
                    }
                    if (f2fBeanList != null) {
                        searchResult.addAll(f2fBeanList)
                    }
                }
                else -> {
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "fetchData - ex: $ex")
        }

        return searchResult
    }

    @Synchronized
    override fun clearResult() {
        currentOffset = 0
        searchResult.clear()
    }

    private fun fetchResult(search: String?, limit: Int = DEFAULT_LIMIT) {
        val baboonSearchQuery = BaboonSearchQuery()
        baboonSearchQuery.pattern(search).limit(limit).forumId(SysApplication.forumId).offset(currentOffset)
        val baboonApi = getBaboonApi()
        val baboonSearchResult = baboonApi?.searchPost(baboonSearchQuery)?.execute()
        // Retrofit gives a null body for unsuccessful HTTP responses, so the offset stays put and
        // fetchData returns the list unchanged.
        searchBean = baboonSearchResult?.body()
        if (searchBean != null) {
            currentOffset += limit
        }
    }
}
