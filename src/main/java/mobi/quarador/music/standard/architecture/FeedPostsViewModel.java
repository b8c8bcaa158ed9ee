/*
 * Holds the feed's post list and the selected post as LiveData, plus plain int flags that views
 * read. Every change goes through postValue, so observers get it later on the main thread, and
 * getValue right after a call can still return the old value; this is why each method checks for a
 * null list. Lists are edited in place and then posted again, so observers receive the same list
 * object.
 */
package mobi.quarador.music.standard.architecture;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import mobi.quarador.music.standard.model.FeedPostBean;

public class FeedPostsViewModel extends AndroidViewModel {

    public MutableLiveData<FeedPostBean> selectedPost;
    public MutableLiveData<List<FeedPostBean>> posts;

    /**
     * Set to 4 on the first selection, 0 when the selection moves to another post and 3 on
     * removal; the other counters below keep their defaults in this class.
     */
    public int viewState = 0;
    public int updateMode = 0;
    public int newPostCount = 0;
    public int loadState = 0;
    /**
     * 1 when selectPost gets the post already selected with the same video URL; 0 otherwise and
     * after removePost.
     */
    public int sameSelection = 0;
    public long lastPostId = 0;
    public int scrollIndex = -1;
    public boolean loading = false;


    public FeedPostsViewModel(Application application) {
        super(application);

        if (posts == null) {
            posts = new MutableLiveData<>();
        }

        if (selectedPost == null) {
            selectedPost = new MutableLiveData<>();
        }

        // Posted rather than set, so until the main loop runs both values still read as null.
        posts.postValue(new ArrayList<FeedPostBean>());
        selectedPost.postValue(null);
    }

    public final void selectPost(FeedPostBean selectedPost) {
        // lastPostId is 0 only before the first selection; choosing the same id again leaves
        // viewState as it was.
        if (lastPostId == 0) {
            viewState = 4;
        } else if (lastPostId != selectedPost.getPostId()) {
            viewState = 0;
        }

        this.lastPostId = selectedPost.getPostId();

        // Compared with the selection before the new one is posted; a change posted moments
        // earlier may not be visible yet.
        if (this.selectedPost.getValue() != null &&
                (this.selectedPost.getValue() == null ||
                        this.selectedPost.getValue().getPostId().equals(selectedPost.getPostId()) &&
                        this.selectedPost.getValue().getVideoUrl().equals(selectedPost.getVideoUrl()))) {
            sameSelection = 1;
        } else {
            sameSelection = 0;
        }

        this.selectedPost.postValue(selectedPost);

        if (posts.getValue() != null) {
            List<FeedPostBean> tempPosts = posts.getValue();
            // Only the first entry with the same id is replaced; if none matches, the list is not
            // posted again.
            for (int i = 0; i < tempPosts.size(); i++) {
                if (tempPosts.get(i).getPostId().equals(selectedPost.getPostId())) {
                    tempPosts.set(i, selectedPost);
                    posts.postValue(tempPosts);
                    break;
                }
            }
        }
    }

    /**
     * Puts a fresh copy of a post in place of the one with the same id, in the list and in the
     * selection, without changing which post is selected.
     */
    public final void updatePost(FeedPostBean post) {
        if (this.selectedPost.getValue() != null && this.selectedPost.getValue().getPostId().equals(post.getPostId())) {
            this.selectedPost.postValue(post);
        }
        if (posts.getValue() != null) {
            List<FeedPostBean> tempPosts = posts.getValue();
            for (int i = 0; i < tempPosts.size(); i++) {
                if (tempPosts.get(i).getPostId().equals(post.getPostId())) {
                    tempPosts.set(i, post);
                    posts.postValue(tempPosts);
                    break;
                }
            }
        }
    }

    public final void clearSelectedPost() {
        this.selectedPost.postValue(null);
    }

    public final FeedPostBean findPost(long postId) {
        // getPostId returns a Long, so the long argument is boxed for equals.
        if (this.selectedPost.getValue() != null && this.selectedPost.getValue().getPostId().equals(postId)) {
            return this.selectedPost.getValue();
        }

        if (posts.getValue() == null) {
            return null;
        }

        // A hit in the list also becomes the selection, so this lookup changes state.
        for (FeedPostBean post : posts.getValue()) {
            if (post.getPostId().equals(postId)) {
                this.selectedPost.postValue(post);
                return post;
            }
        }

        return null;
    }

    public final void removePost(FeedPostBean post) {
        this.viewState = 3;
        this.sameSelection = 0;
        // The selection is cleared even when a different post was selected.
        this.selectedPost.postValue(null);

        if (posts.getValue() == null) {
            return;
        }

        List<FeedPostBean> tempPosts = posts.getValue();
        for (FeedPostBean p : tempPosts) {
            if (p.getPostId().equals(post.getPostId())) {
                // Breaking right after the removal keeps the for-each iterator from being used
                // again, which would throw ConcurrentModificationException.
                tempPosts.remove(p);
                posts.postValue(tempPosts);
                break;
            }
        }
    }
}
