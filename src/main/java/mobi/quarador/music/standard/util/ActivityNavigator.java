/*
 * Static helpers that build Intents for feed, fan feed, comment, reply, star board, subscription
 * and history screens, and start them only when the user is logged in. When logged out, newIntent
 * stores a callback in SysApplication's loginCallback that starts the same intent later, and opens
 * the login screen with the LoginType2 each caller picks; the caller then skips startActivity.
 * Entry methods that take a bean first push it into a shared view model, then delegate to the
 * id-based opener. Optional extras come from a HashMap whose values are cast to fixed types, so a
 * value of the wrong type throws ClassCastException and a null one cast to a primitive throws
 * NullPointerException.
 */
package mobi.quarador.music.standard.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.widget.Toast;

import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.feed.model.FeedComment;

import java.util.HashMap;

import mobi.quarador.music.api.ApiManager.LoginType2;
import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.CommentReplyActivity;
import mobi.quarador.music.standard.FanFeedCommentActivity;
import mobi.quarador.music.standard.FanFeedReplyActivity;
import mobi.quarador.music.standard.FanFeedSingleActivity;
import mobi.quarador.music.standard.HistoryActivity;
import mobi.quarador.music.standard.NotzzSinglePageActivity;
import mobi.quarador.music.standard.StarBoardActivity;
import mobi.quarador.music.standard.application.LoginListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.subscribe.SubscribeActivity;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;

public final class ActivityNavigator {
    // When not logged in, the launch is deferred until login succeeds
    private static Intent newIntent(Context context, Class<?> activityClass, LoginType2 loginType2) {
        Intent intent = new Intent(context, activityClass);
        // The callback holds the same Intent object that is returned, so extras the caller adds
        // afterwards are part of the deferred launch. Each call overwrites loginCallback, so only
        // the latest deferred launch is kept, and a logged-in call clears it to null.
        SysApplication.getInstance().loginCallback = SysApplication.isLogin ? null : () -> launchIntent(context, intent);
        if (!SysApplication.isLogin) {
            SessionManager.INSTANCE.startLoginActivity(loginType2);
        }
        return intent;
    }

    private static void launchIntent(Context context, Intent intent) {
        context.startActivity(intent);
    }

    /**
     * Opens a single fan feed post with login type TYPE_NONE. "source" is converted with toString,
     * so a null value under that key throws, and "isPopupSuperstarExplain" must hold a Boolean.
     */
    public static void openFanFeed(Context context, long fanFeedId, HashMap<String, Object> optionalParams) {
        if (context == null) {
            return;
        }
        Intent intent = newIntent(context, FanFeedSingleActivity.class, LoginType2.TYPE_NONE);
        intent.putExtra("fanFeedId", fanFeedId);
        if (optionalParams != null) {
            if (optionalParams.containsKey("source")) {
                intent.putExtra("source", optionalParams.get("source").toString());
            }
            if (optionalParams.containsKey("isPopupSuperstarExplain")) {
                intent.putExtra("isPopupSuperstarExplain", (boolean) optionalParams.get("isPopupSuperstarExplain"));
            }
        }
        // When logged out, nothing starts here; the stored callback launches this intent, extras
        // included, after login.
        if (SysApplication.isLogin) context.startActivity(intent);
    }

    /**
     * Updates fanFeedListViewModel with the bean before opening its comments by postId. The
     * context is checked only inside openFanFeedComment, so a null context still updates the view
     * model.
     */
    public static void openFanFeedCommentEntry(Context context, FanFeedBean fanFeed, HashMap<String, Object> optionalParams) {
        if (fanFeed == null) {
            return;
        }
        SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(fanFeed);
        openFanFeedComment(context, fanFeed.postId, optionalParams);
    }

    public static void openFanFeedComment(Context context, long fanFeedId, HashMap<String, Object> optionalParams) {
        if (context == null) {
            return;
        }
        // TYPE_FANFEED is the login type used if the user must log in first.
        Intent intent = newIntent(context, FanFeedCommentActivity.class, LoginType2.TYPE_FANFEED);
        intent.putExtra("fanFeedId", fanFeedId);
        if (optionalParams != null) {
            if (optionalParams.containsKey("source")) {
                intent.putExtra("source", optionalParams.get("source").toString());
            }
            // A mention needs both keys and a non-null name, and it forces zoomVideoToSmall to
            // true, so a caller's own zoomVideoToSmall is read only when no mention is given.
            // mentionUserId must hold a Long: an Integer there fails the cast to long.
            if (optionalParams.containsKey("mentionUserId") && optionalParams.containsKey("mentionName") && optionalParams.get("mentionName") != null) {
                intent.putExtra("mentionUserId", (long) optionalParams.get("mentionUserId"));
                intent.putExtra("mentionName", (String) optionalParams.get("mentionName"));
                intent.putExtra("zoomVideoToSmall", true);
            } else if (optionalParams.containsKey("zoomVideoToSmall")) {
                intent.putExtra("zoomVideoToSmall", (boolean) optionalParams.get("zoomVideoToSmall"));
            }
        }
        if (SysApplication.isLogin) context.startActivity(intent);
    }

    /**
     * Null context or comment returns early; otherwise the reply screen opens with the comment's
     * post and comment ids and no optional extras.
     */
    public static void openFanFeedCommentModel(Context context, FanFeedComment comment) {
        if (context == null) {
            return;
        }
        if (comment == null) {
            return;
        }
        openFanFeedReply(context, comment.getPostId(), comment.getCommentId(), null);
    }

    public static void openFanFeedReply(Context context, long fanFeedId, long fanFeedCommentId, HashMap<String, Object> optionalParams) {
        new StringBuilder("openFanFeedReply fanFeedId: ").append(fanFeedId).append(", fanFeedCommentId: ").append(fanFeedCommentId);
        if (context == null) {
            return;
        }
        Intent intent = newIntent(context, FanFeedReplyActivity.class, LoginType2.TYPE_NONE);
        intent.putExtra("fanFeedId", fanFeedId);
        intent.putExtra("fanFeedCommentId", fanFeedCommentId);
        if (optionalParams != null) {
            if (optionalParams.containsKey("source")) {
                intent.putExtra("source", String.valueOf(optionalParams.get("source")));
            }
            // Unlike the comment screens, a mention here adds no zoomVideoToSmall extra.
            // String.valueOf turns a non-String name into its text.
            if (optionalParams.containsKey("mentionUserId") && optionalParams.containsKey("mentionName") && optionalParams.get("mentionName") != null) {
                intent.putExtra("mentionUserId", (long) optionalParams.get("mentionUserId"));
                intent.putExtra("mentionName", String.valueOf(optionalParams.get("mentionName")));
            }
            if (optionalParams.containsKey("isPopupKeyboard")) {
                intent.putExtra("isPopupKeyboard", (boolean) optionalParams.get("isPopupKeyboard"));
            }
        }
        if (SysApplication.isLogin) context.startActivity(intent);
    }

    /**
     * Posts with a postId of zero or below are skipped before the view model is touched.
     */
    public static void openStarBoardFromFanFeed(Context context, FanFeedBean fanFeed) {
        if (fanFeed == null) {
            return;
        }
        long fanFeedId = fanFeed.postId;
        if (fanFeedId <= 0) {
            return;
        }

        SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(fanFeed);
        openStarBoard(context, fanFeedId);
    }

    /**
     * The star board gets the id under the "fanFeedId" key, while openStarBoardFeed sends "feedId"
     * to the same activity.
     */
    private static void openStarBoard(Context context, long fanFeedId) {
        if (context == null) {
            return;
        }

        Intent intent = newIntent(context, StarBoardActivity.class, LoginType2.TYPE_NONE);
        intent.putExtra("fanFeedId", fanFeedId);
        if (SysApplication.isLogin) context.startActivity(intent);
    }

    /**
     * Works like openFanFeed for NotzzSinglePageActivity, keyed by "postId". Here source goes
     * through String.valueOf, so a null value becomes the text "null" instead of throwing.
     */
    public static void openNotzzPage(Context context, long postId, HashMap<String, Object> optionalParams) {
        if (context == null) {
            return;
        }
        Intent intent = newIntent(context, NotzzSinglePageActivity.class, LoginType2.TYPE_NONE);
        intent.putExtra("postId", postId);
        if (optionalParams != null) {
            if (optionalParams.containsKey("source")) {
                intent.putExtra("source", String.valueOf(optionalParams.get("source")));
            }
            if (optionalParams.containsKey("isPopupSuperstarExplain")) {
                intent.putExtra("isPopupSuperstarExplain", (boolean) optionalParams.get("isPopupSuperstarExplain"));
            }
        }
        if (SysApplication.isLogin) context.startActivity(intent);
    }

    /**
     * Selects the post in feedPostsViewModel, then opens its comments by id; a null context still
     * selects the post.
     */
    public static void openCommentEntry(Context context, FeedPostBean feedPost, HashMap<String, Object> optionalParams) {
        if (feedPost == null) {
            return;
        }

        SysApplication.getInstance().feedPostsViewModel.selectPost(feedPost);
        openComment(context, feedPost.getPostId(), optionalParams);
    }

    public static void openComment(Context context, long postId, HashMap<String, Object> optionalParams) {
        if (context == null) {
            return;
        }

        // TYPE_FEED_CONTENT is the login type used if the user must log in first.
        Intent intent = newIntent(context, CommentActivity.class, LoginType2.TYPE_FEED_CONTENT);
        intent.putExtra("postId", postId);
        if (optionalParams != null) {
            if (optionalParams.containsKey("source")) {
                intent.putExtra("source", String.valueOf(optionalParams.get("source")));
            }
            // Same mention rule as openFanFeedComment: a full mention forces zoomVideoToSmall to
            // true and hides any caller value for it.
            if (optionalParams.containsKey("mentionUserId") && optionalParams.containsKey("mentionName") && optionalParams.get("mentionName") != null) {
                intent.putExtra("mentionUserId", (long) optionalParams.get("mentionUserId"));
                intent.putExtra("mentionName", String.valueOf(optionalParams.get("mentionName")));
                intent.putExtra("zoomVideoToSmall", true);
            } else if (optionalParams.containsKey("zoomVideoToSmall")) {
                intent.putExtra("zoomVideoToSmall", (boolean) optionalParams.get("zoomVideoToSmall"));
            }
            if (optionalParams.containsKey("isPopupKeyboard")) {
                intent.putExtra("isPopupKeyboard", (boolean) optionalParams.get("isPopupKeyboard"));
            }
        }
        if (SysApplication.isLogin) context.startActivity(intent);

    }

    /**
     * Null context or comment returns early; otherwise optionalParams pass through unchanged to
     * openFeedReply with the comment's post and comment ids.
     */
    public static void openFeedComment(Context context, FeedComment commentModel, HashMap<String, Object> optionalParams) {
        if (context == null) {
            return;
        }
        if (commentModel == null) {
            return;
        }
        openFeedReply(context, commentModel.getPostId(), commentModel.getCommentId(), optionalParams);

    }

    public static void openFeedReply(Context context, long postId, long commentId, HashMap<String, Object> optionalParams) {
        new StringBuilder("openFeedReply postId: ").append(postId).append(", commentId: ").append(commentId);
        if (context == null) {
            return;
        }
        Intent intent = newIntent(context, CommentReplyActivity.class, LoginType2.TYPE_NONE);
        intent.putExtra("postId", postId);
        intent.putExtra("commentId", commentId);
        if (optionalParams != null) {
            if (optionalParams.containsKey("source")) {
                intent.putExtra("source", String.valueOf(optionalParams.get("source")));
            }
            // As in openFanFeedReply, a mention here sets no zoomVideoToSmall extra.
            if (optionalParams.containsKey("mentionUserId") && optionalParams.containsKey("mentionName") && optionalParams.get("mentionName") != null) {
                intent.putExtra("mentionUserId", (long) optionalParams.get("mentionUserId"));
                intent.putExtra("mentionName", String.valueOf(optionalParams.get("mentionName")));
            }
            if (optionalParams.containsKey("isPopupKeyboard")) {
                intent.putExtra("isPopupKeyboard", (boolean) optionalParams.get("isPopupKeyboard"));
            }
        }
        if (SysApplication.isLogin) {
            context.startActivity(intent);
        }
    }

    /**
     * Order matters: null and non-positive id checks, then the view model selection, then the
     * context check, so a null context still selects the post but opens nothing.
     */
    public static void openStarBoardFeed(Context context, FeedPostBean feedPost) {
        if (feedPost == null) {
            return;
        }
        long feedId = feedPost.getPostId();
        if (feedId <= 0) {
            return;
        }
        SysApplication.getInstance().feedPostsViewModel.selectPost(feedPost);
        if (context == null) {
            return;
        }
        Intent intent = newIntent(context, StarBoardActivity.class, LoginType2.TYPE_NONE);
        intent.putExtra("feedId", feedId);
        if (SysApplication.isLogin) context.startActivity(intent);
    }

    /**
     * Goes through openActivity, so it has the same deferred launch when logged out and no page
     * extra.
     */
    public static void openSubscribe(Context context) {
        openActivity(context, SubscribeActivity.class, LoginType2.TYPE_NONE);
    }

    /**
     * Logged in, the subscribe screen opens at page 3 right away. Logged out, a callback for page
     * 3 is stored and SessionManager.logout() is called instead of startLoginActivity.
     */
    public static void openSubscribePage(Context context) {
        if (context == null) {
            return;
        } else if (SysApplication.isLogin) {
            context.startActivity(new Intent(context, SubscribeActivity.class).putExtra("INTENT_EXTRA_PAGE", 3));
        } else {
            SysApplication.getInstance().loginCallback = () -> openSubscribePageAt(context, 3);
            SessionManager.INSTANCE.logout();
        }
    }

    /**
     * Checked when the callback runs, after login: subscribed users and artist accounts get no
     * subscribe screen.
     */
    private static void openSubscribePageAt(Context context, int i) {
        if (SysApplication.getInstance().isSubscribed() || SysApplication.getInstance().isArtistLoggedIn()) {
            return;
        }
        context.startActivity(new Intent(context, SubscribeActivity.class)
                .putExtra("INTENT_EXTRA_PAGE", i));
    }

    /**
     * Unlike the other openers, the caller chooses the login type.
     */
    public static void openHistory(Context context, LoginType2 loginType) {
        openActivity(context, HistoryActivity.class, loginType);
    }


    /**
     * When logged in the listener runs at once. When logged out it is stored as loginCallback, to
     * run once the login succeeds.
     */
    public static void requireLogin(Context context, LoginType2 loginType2, LoginListener loginListener) {
        if (SysApplication.isLogin) {
            if (loginListener != null) {
                loginListener.loginSuccess();
            }
            return;
        }
        // A null context matters only when logged out: the listener is then neither stored nor
        // run, and no login screen opens.
        if (context == null) {
            return;
        }
        // Replaces any earlier pending callback, including one set by newIntent; a null listener
        // clears it.
        SysApplication.getInstance().loginCallback = loginListener;
        SessionManager.INSTANCE.startLoginActivity(loginType2);
    }

    /**
     * Generic path with no extras, used by openSubscribe and openHistory; a logged-out call defers
     * the launch through newIntent.
     */
    public static void openActivity(Context context, Class<?> activityClass, LoginType2 loginType2) {
        if (context == null) {
            return;
        }
        Intent intent = newIntent(context, activityClass, loginType2);
        if (SysApplication.isLogin) {
            context.startActivity(intent);
        }
    }

    /**
     * Opens the link in a Custom Tab, pinned to the package from BrowserPackageUtils when it
     * returns one; otherwise the system picks the handler. If no activity can take the intent, a
     * short toast is shown instead of the exception reaching the caller.
     */
    public static void openInBrowser(Context context, Uri link) {
        try {
            String packageName = BrowserPackageUtils.getBrowserPackageName(context);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            if (packageName != null) {
                customTabsIntent.intent.setPackage(packageName);
            }
            customTabsIntent.launchUrl(context, link);
        } catch (ActivityNotFoundException exception) {
            ToastUtil.makeToast(context, "No browser found", Toast.LENGTH_SHORT).show();
        }
    }

}
