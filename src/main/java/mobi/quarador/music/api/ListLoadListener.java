package mobi.quarador.music.api;

import java.util.List;

import mobi.quarador.music.standard.model.FanFeedBean;

/**
 * Notify list related value.
 */
public interface ListLoadListener {
    /**
     * @param list list loaded
     */
    void onLoaded(List<FanFeedBean> list);

    /**
     * Takes no argument, so no list is delivered through this call.
     */
    void onEmpty();
}
