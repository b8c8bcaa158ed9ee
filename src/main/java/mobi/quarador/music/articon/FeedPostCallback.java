package mobi.quarador.music.articon;

import io.swagger.client.feed.model.FeedGetPostResponse;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FeedPostBean;

/**
 * Puts the freshly fetched post in the feed view model as its selection, which the feed row shows.
 */
final class FeedPostCallback implements ApiCallback {
    final RealTimeListener listener;

    FeedPostCallback(RealTimeListener listener1) {
        listener = listener1;
    }

    @Override
    public final void onSuccess(Object obj) {
        // Responses of any other type are ignored.
        if (!(obj instanceof FeedGetPostResponse)) {
            return;
        } else {
            FeedPostBean feedpostbean = new FeedPostBean(((FeedGetPostResponse) obj).getData());
            SysApplication.getInstance().feedPostsViewModel.selectPost(feedpostbean);
            return;
        }
    }

    /**
     * Failures are ignored, and the post already held stays as it was.
     */
    @Override
    public final void onFailure(Object obj) {
    }
}
