/*
 * Defines how tagging candidates are fetched and cleared. The companion helper runs the fetch on a
 * background thread through Anko and shows the result in the list on the UI thread.
 */
package mobi.quarador.music.standard.util.fan2fan.usertagging

import android.widget.ListView
import mobi.quarador.music.standard.util.fan2fan.FanListAdapter
import mobi.quarador.music.standard.util.fan2fan.F2FBean
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

interface IUserTagging {
    fun fetchData(queryText: String, byServer: Boolean): List<F2FBean>
    fun clearResult()

    companion object {
        fun continueFetchData(queryText: String, byServer: Boolean, view: ListView) {
            doAsync {
                val impl = if (byServer) UserTaggingServer else UserTaggingLocal
                // byServer only picks the implementation; the fetch itself is always called with
                // true.
                val dataItems = impl.fetchData(queryText, true)
                uiThread {
                    // An empty result leaves the rows already in the list unchanged.
                    if (dataItems.isNotEmpty()) {
                        // The list's adapter must be a FanListAdapter.
                        val ad = (view?.adapter as FanListAdapter)
                        ad.setBeans(dataItems)
                        ad.notifyDataSetChanged()
                    }
                }
            }
        }
    }
}
