/*
 * Runs the app's API clients, upload tasks and screens under Robolectric against the one local
 * server that TestServer starts, and checks each result on the page and again on the server. A
 * shared set of helpers moves the answers between threads. await turns a callback call into a
 * returned value. until turns the main looper in 10 ms steps for up to about ten seconds while a
 * condition stays false. waitFor fails the test if a one-slot array is still empty after that
 * wait. login signs an account in by SMS PIN, and many tests call it first. Server state lasts
 * across tests, so each test uses its own phone number or its own text.
 */
package mobi.quarador.music.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.swagger.client.ApiException;

import io.swagger.client.billing.model.BillingBillVerificationRequest;
import io.swagger.client.billing.model.BillingCreateBillRequest;
import io.swagger.client.billing.model.BillingGetUserCreditResponse;
import io.swagger.client.device.model.DeviceCreateOrUpdateOwnDeviceResponse;
import io.swagger.client.fanfeed.model.FanFeedCommentListResponse;
import io.swagger.client.fanfeed.model.FanFeedContentRequest;
import io.swagger.client.member.model.MembershipPincodeVerificationRequest;
import io.swagger.client.multimedia.model.MultimediaCreatePresignedUrlResponse;
import io.swagger.client.multimedia.model.ResourceUploadingRequest;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TabWidget;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import kotlin.Unit;

import io.swagger.client.feed.model.FeedGetPostResponse;
import io.swagger.client.feed.model.FeedPost;
import io.swagger.client.feed.model.FeedReply;

import mobi.quarador.music.escapexAPI.CommentType;
import mobi.quarador.music.escapexAPI.ContentType;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.escapexAPI.FeedUploadTask;
import mobi.quarador.music.escapexAPI.FileUploadTask;
import mobi.quarador.music.escapexAPI.ReplyUploadTask;
import mobi.quarador.music.standard.CommentActivity;
import mobi.quarador.music.standard.CommentReplyActivity;
import mobi.quarador.music.standard.FanFeedCommentActivity;
import mobi.quarador.music.standard.FanFeedReplyActivity;
import mobi.quarador.music.standard.FanFeedSingleActivity;
import mobi.quarador.music.standard.FanFeedUploadActivity;
import mobi.quarador.music.standard.VideoJobsTest;
import mobi.quarador.music.standard.FanBoardActivity;
import mobi.quarador.music.standard.NotzzUploadActivity;
import mobi.quarador.music.standard.officialApp.OfficialDownloadConfigService;
import mobi.quarador.music.standard.util.StickerAssetUtil;
import mobi.quarador.music.standard.AppStartTest;
import mobi.quarador.music.standard.HistoryActivity;
import mobi.quarador.music.standard.MainActivity;
import mobi.quarador.music.standard.subscribe.SubscribeActivity;
import mobi.quarador.music.standard.mainView.SocialMediaFragment;
import mobi.quarador.music.standard.phoneLogin.PhoneLoginActivity;
import mobi.quarador.music.standard.mainView.adapter.FanFeedAdapter;
import mobi.quarador.music.standard.mainView.adapter.CommentAdapter;
import mobi.quarador.music.standard.mainView.adapter.FanFeedCommentAdapter;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.util.ActivityNavigator;
import mobi.quarador.music.standard.redemption.RedemptionActivity;
import mobi.quarador.music.standard.redemption.RedemptionUtil;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.BoostManager;
import mobi.quarador.music.standard.util.LoginHelper;
import mobi.quarador.music.standard.util.SmsLogin;
import mobi.quarador.music.standard.util.fan2fan.F2FBean;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.util.fan2fan.usertagging.UserTaggingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import mobi.quarador.music.TestServer;

import quarador.android.a637.R;

import stubserver.LocalServer;
import stubserver.ServerState;

/** The app's own API clients against the local server, run in-process (list, create, list again). */
@RunWith(RobolectricTestRunner.class)
public class LocalServerJobsTest {
    /**
     * Reading TestServer.SERVER here makes TestServer's static initializer run when this class
     * initializes. That starts the server and sets stub.server before any test body runs.
     */
    private static final LocalServer SERVER = TestServer.SERVER;
    /**
     * Only await's failure callback writes this field, and nothing clears it. It therefore holds
     * the most recent ApiException from any test, so a test must read it right after the failing
     * await.
     */
    private static ApiException lastError;

    /** Runs an asynchronous call and turns the main looper until its callback answers. */
    private static Object await(Consumer<ApiCallback> call) throws InterruptedException {
        // The anonymous callback can only capture effectively final locals, so the one-element
        // array carries the answer out. Null in the slot means no answer has arrived yet.
        final Object[] result = new Object[1];
        call.accept(new ApiCallback() {
            // A null success value becomes "ok". waitFor waits for a non-null slot, so without
            // this a call that succeeds with no payload would look unanswered. For example,
            // login's wrappers call cb.onSuccess(null).
            @Override public void onSuccess(Object o) { result[0] = o == null ? "ok" : o; }
            @Override public void onFailure(Object error) {
                // A failure comes back as a string that starts with "failed: " rather than as a
                // thrown exception. Callers test for it with startsWith("failed"). An ApiException
                // is also kept so its response body can be read.
                result[0] = "failed: " + error;
                if (error instanceof ApiException) lastError = (ApiException) error;
            }
        });
        // If neither callback fires within about ten seconds, waitFor fails the test with "no
        // answer".
        waitFor(result);
        return result[0];
    }

    /**
     * Turns the main looper, its clock keeping pace, while the server and the app's threads work,
     * until done holds or ten seconds pass.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of about 10 ms give the ten-second bound. The condition is checked before
        // each round, so one that is already true returns at once without turning the looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Advancing the looper clock by 10 ms runs main-thread work that is due, including
            // delayed posts. The sleep gives background threads and the server real time to
            // answer.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * The answer is the response object, or a "failed: …" string. Gson turns either into JSON, so
     * tests can search it with contains.
     */
    private static String comments(long postId) throws InterruptedException {
        return new Gson().toJson(await(cb -> ApiManager.getInstance().getComments(postId, 0, cb)));
    }

    /** Comments on a feed post through the EMS, as the comment screen sends one; returns the server's answer. */
    private static String commentThroughEms(long postId, String message) {
        // The EMS call reads the post id under "notzzid" and the text under "msg", both as
        // strings.
        Map<String, String> params = new HashMap<>();
        params.put("notzzid", String.valueOf(postId));
        params.put("msg", message);
        List<String> answers = new ArrayList<>();
        // answers.get(0) is read right after the call returns, with no waiting. This needs
        // addComment to deliver its answer before it returns. Otherwise the list is empty and
        // get(0) throws IndexOutOfBoundsException.
        EscapeXApi.addComment(params, answers::add);
        return answers.get(0);
    }

    /** Opens a feed post's comment screen as the app does from a screen the user is on. */
    private static CommentActivity openCommentScreen(long postId) throws InterruptedException {
        // The post is fetched from the server first, because the navigator is handed a
        // FeedPostBean built from a FeedPost.
        FeedPost post = ((FeedGetPostResponse) await(cb -> ApiManager.getInstance().getPost(postId, cb))).getData();
        // The navigator starts screens from a running activity, so a HistoryActivity is set up to
        // start from.
        HistoryActivity home = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ActivityNavigator.openCommentEntry(home, new FeedPostBean(post), null);
        // After the looper is idled, getNextStartedActivity takes the recorded intent. That intent
        // then builds the comment screen, which setup carries through create, start and resume.
        ShadowLooper.idleMainLooper();
        return Robolectric.buildActivity(CommentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void feedCommentPostedThroughEmsIsListed() throws Exception {
        // The text must not be listed before the call. Server state outlives each test, so this
        // text is unique to this test.
        assertFalse(comments(101).contains("Hello from the EMS"));
        String answer = commentThroughEms(101, "Hello from the EMS");
        // The answer itself is the assertion message, so a failure shows what the server sent.
        // Success is the "response":true pair inside the answer.
        assertTrue(answer, answer.contains("\"response\":true"));
        assertTrue(comments(101).contains("Hello from the EMS"));
    }

    @Test
    public void replyPostedThroughEmsIsListed() throws Exception {
        // The same supplier lists the replies both before and after the send, so the two checks
        // read the same comment thread.
        Consumer<ApiCallback> replies = cb -> ApiManager.getInstance().getReplies(101, 201, 0, cb);
        assertFalse(new Gson().toJson(await(replies)).contains("Replying through EMS"));
        Object[] sent = new Object[1];
        // The listener writes exactly one of three outcomes into sent[0]. Only a FeedReply passes
        // the assertion below. "blocked" and "failed: …" fail it while still showing which one
        // happened.
        new ReplyUploadTask(101, 201, 2, CommentType.Message, "Replying through EMS", new ReplyUploadTask.ReplyUploadListener() {
            @Override public void onSuccess(FeedReply reply) { sent[0] = reply; }
            @Override public void onBlocked() { sent[0] = "blocked"; }
            @Override public void onFailure(String errorMsg) { sent[0] = "failed: " + errorMsg; }
        }).execute();
        waitFor(sent);
        assertTrue(String.valueOf(sent[0]), sent[0] instanceof FeedReply);
        assertTrue(new Gson().toJson(await(replies)).contains("Replying through EMS"));
    }

    @Test
    public void aCommentTypedAndSentOnThePostsCommentScreenIsShownThere() throws Exception {
        // The screen's send runs as whichever account is signed in, so one is signed in first.
        login("+15550106");
        CommentActivity screen = openCommentScreen(102);
        RecyclerView list = screen.findViewById(R.id.comment_recyclerview);
        // The wait needs at least one row before the count is taken. Otherwise loaded would be 0
        // and any row at all would pass the later check.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertTrue("no comments loaded", list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        int loaded = list.getAdapter().getItemCount();
        ((EditText) screen.findViewById(R.id.comment_editText)).setText("Sent from the comment screen");
        screen.findViewById(R.id.send_button).performClick();
        // The screen must show one more row than it loaded, and the server must then list the text
        // as well.
        until(() -> list.getAdapter().getItemCount() > loaded);
        assertTrue("the comment isn't shown", list.getAdapter().getItemCount() > loaded);
        assertTrue(comments(102).contains("Sent from the comment screen"));
    }

    /** The page's last row, scrolled to and long-pressed as its author or the artist presses it. */
    private static View longPressedLastRow(RecyclerView list) throws InterruptedException {
        // RecyclerView binds view holders only for rows on screen.
        // findViewHolderForAdapterPosition returns null until the scroll has laid the row out, so
        // the code scrolls first and then waits for the holder.
        int row = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(row);
        until(() -> list.findViewHolderForAdapterPosition(row) != null);
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        // The long press goes to the row's comment_layout. The tests then expect it to show the
        // delete and block actions.
        item.findViewById(R.id.comment_layout).performLongClick();
        return item;
    }

    /** The post's comments as the server lists them once the text is gone from them, or after fifty asks. */
    private static String commentsWithout(long postId, String text) throws InterruptedException {
        // The delete may reach the server after the tap, so the listing is asked for up to fifty
        // more times. Each ask waits for its own answer. The last listing is returned even if it
        // still holds the text, and callers assert against that.
        String left = comments(postId);
        for (int i = 0; i < 50 && left.contains(text); i++) {
            left = comments(postId);
        }
        return left;
    }

    @Test
    public void theAuthorsDeleteTakesHisCommentAwayOnThePageAndTheServerWithoutReloadingThePage() throws Exception {
        login("+15550135");
        // The comment is posted through the EMS as this account before the screen opens, so the
        // screen's first page already holds it as this author's row.
        commentThroughEms(102, "A comment to take back");
        CommentActivity screen = openCommentScreen(102);
        RecyclerView list = screen.findViewById(R.id.comment_recyclerview);
        // The wait is for more than two rows. The last row is then taken to be the new comment,
        // which the next assertion checks by its text.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        CommentAdapter page = (CommentAdapter) list.getAdapter();
        int row = page.getItemCount() - 1;
        assertTrue(new Gson().toJson(page.getItem(row)).contains("A comment to take back"));
        // the delete the long press shows lies where a finger reaches it
        VideoJobsTest.touch(screen, longPressedLastRow(list).findViewById(R.id.comment_delete_layout));
        // The server must drop the comment within the fifty re-asks.
        assertFalse(commentsWithout(102, "A comment to take back").contains("A comment to take back"));
        // A second of looper time lets any UI work that follows the delete's answer run before the
        // adapter is inspected.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the page took the delete in place: the same rows, less the comment, and no page asked of the server anew
        assertSame(page, list.getAdapter());
        // row was the last index, that is, the count minus one. An equal count now means exactly
        // one row went. For example, 5 rows loaded gives row 4, and 4 rows must remain.
        assertEquals(row, page.getItemCount());
        assertFalse(new Gson().toJson(page.comments).contains("A comment to take back"));
    }

    @Test
    public void theArtistsBlockTakesAFansCommentAwayOnThePageAndTheServer() throws Exception {
        // A fan account posts the comment, then the account the artist tests use signs in. The
        // block is thus done by someone other than the author.
        login("+15550137");
        commentThroughEms(102, "A comment to block");
        login("+16502530001");
        CommentActivity screen = openCommentScreen(102);
        RecyclerView list = screen.findViewById(R.id.comment_recyclerview);
        // The wait is on the adapter's comment text rather than on a row count, because other
        // tests add comments to post 102 as well.
        until(() -> list.getAdapter() != null && new Gson().toJson(((CommentAdapter) list.getAdapter()).comments).contains("A comment to block"));
        View row = longPressedLastRow(list);
        // For the artist, the long press shows delete too, not only block.
        assertTrue(row.findViewById(R.id.comment_delete_layout).isShown());
        VideoJobsTest.touch(screen, row.findViewById(R.id.comment_block_layout));
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tvLeft).performClick();
        // The block must reach the server, and below, the page's own comment list must also drop
        // the text.
        assertFalse(commentsWithout(102, "A comment to block").contains("A comment to block"));
        assertFalse(new Gson().toJson(((CommentAdapter) list.getAdapter()).comments).contains("A comment to block"));
    }

    @Test
    public void theFeedTabShowsTheArtistsPostsToASignedInFanAndLoadsMoreAtTheEnd() throws Exception {
        login("+15550107");
        // The app is started as the launcher would start it, and the feed's list is found on the
        // resulting main screen.
        RecyclerView feed = AppStartTest.startFromLauncher().findViewById(R.id.list_view);
        // The wait lasts until at least one post row with a caption is bound.
        until(() -> feed.findViewById(R.id.caption) != null);
        assertTrue(((TextView) feed.findViewById(R.id.caption)).getText().toString().contains("New album out Friday!"));
        // a page holds three posts; scrolling to the end brings the next page, with the oldest seeded post
        BooleanSupplier nextPageShown = () -> {
            // Each check scrolls a further 1000 px, so until both drives the scroll and tests for
            // the result. Done means the view model's posts hold the post with id 100.
            feed.scrollBy(0, 1000);
            return SysApplication.getInstance().feedPostsViewModel.posts.getValue().stream().anyMatch(p -> p.getPostId() == 100);
        };
        until(nextPageShown);
        // Evaluating the supplier again for the assertion also scrolls once more.
        assertTrue("the next page isn't loaded", nextPageShown.getAsBoolean());
    }

    @Test
    public void theFanFeedShowsTheTopFansOfItsPostsAndTheirCommentScreenOpens() throws Exception {
        login("+15550108");
        MainActivity main = AppStartTest.startFromLauncher();
        // The social hub fragment is taken from MainActivity's static fragment list at
        // webPosition. Its onClick is then called directly with the fan feed button.
        SocialMediaFragment hub = (SocialMediaFragment) MainActivity.fragments.get(MainActivity.webPosition);
        hub.onClick(main.findViewById(R.id.btnFanFeed));
        BooleanSupplier topFansShown = () -> {
            // The fragment and its adapter may not exist yet, so each is checked for null before
            // its posts are read.
            FanFeedAdapter feed = hub.fanFeedFragment == null ? null : hub.fanFeedFragment.adapter;
            // The first post's isDownloadTopFans flag serves as the sign that top fans were
            // fetched.
            return feed != null && !feed.posts.isEmpty() && feed.posts.get(0).isDownloadTopFans;
        };
        until(topFansShown);
        assertTrue("no top fans shown", topFansShown.getAsBoolean());
        // the post's comment screen lists its top fans, rows it builds for them itself
        FanFeedBean boosted = hub.fanFeedFragment.adapter.posts.stream().filter(p -> !p.getSuperStars().isEmpty()).findFirst().get();
        ActivityNavigator.openFanFeedCommentEntry(main, boosted, null);
        FanFeedCommentActivity comments = Robolectric.buildActivity(FanFeedCommentActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        FanFeedCommentAdapter rows = (FanFeedCommentAdapter) ((RecyclerView) comments.findViewById(R.id.comment_recyclerview)).getAdapter();
        until(() -> rows != null && !rows.superStarBeans.isEmpty());
        // The last super star row the comment screen built must carry rank 1.
        assertEquals(1, rows.superStarBeans.get(rows.superStarBeans.size() - 1).rank);
    }

    @Test
    public void boostSpendsCreditsAndListsTheBooster() throws Exception {
        login("+15550104");
        // The credit is read before the boost, so the header can be checked against it afterwards.
        long credit = ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit();
        SuperStarBean bean = new SuperStarBean();
        bean.postId = 102;
        bean.userId = SysApplication.userId;
        Object[] boosted = new Object[1];
        // One boost is asked for. The listener keeps the status, or any event other than
        // onCallApiStart, so waitFor ends at the first signal past the start. Status 1 is the
        // expected outcome.
        BoostManager.getInstance().callBoostApi(bean, 1, new ActionListener() {
            @Override public void onStatusChanged(int status) { boosted[0] = status; }
            @Override public void onEvent(BoostEvent event, HashMap<String, Object> args) {
                if (event != BoostEvent.onCallApiStart) boosted[0] = event;
            }
        });
        waitFor(boosted);
        assertEquals(1, boosted[0]);
        // One boost costs ten credits in the header. For example, 50 before gives "40".
        assertEquals(credit - 10, Long.parseLong(SysApplication.getInstance().creditViewModel.getHeartsText()));
        // The star users listed for post 102 must include this account's user id.
        Object stars = await(cb -> ApiManager.getInstance().getStarUsers(102, SysApplication.getHistoryLimit(), cb));
        assertTrue(new Gson().toJson(stars).contains("\"userId\":" + SysApplication.userId));
    }

    @Test
    public void aFlingOfTheFeedEarnsAHeartThatReachesTheServerAndTheHeader() throws Exception {
        login("+15550109");
        long credit = ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit();
        RecyclerView feed = AppStartTest.startFromLauncher().findViewById(R.id.list_view);
        until(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() > 0);
        // fling returns true only if a fling actually started.
        assertTrue(feed.fling(0, 8000));
        // Two seconds of looper time let the scroll settle and any work it triggers run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // One heart is expected in the header as text. For example, 7 credits before gives "8".
        String header = String.valueOf(credit + 1);
        until(() -> header.equals(SysApplication.getInstance().creditViewModel.getHeartsText()));
        assertEquals(header, SysApplication.getInstance().creditViewModel.getHeartsText());
        // The server's credit must also rise by exactly one, not just the header.
        assertEquals(credit + 1, (long) ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit());
    }

    @Test
    public void theStoreListsItsPackagesWithPricesAndABuyEndsUnpaid() throws Exception {
        login("+15550110");
        long credit = ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit();
        // The store list lives in HistoryActivity, and the wait below lasts until exactly two
        // package rows are drawn.
        ListView store = Robolectric.buildActivity(HistoryActivity.class).setup().get().findViewById(R.id.purchase_main_list);
        until(() -> store.getChildCount() == 2);
        assertEquals("USD $0.99", ((TextView) store.getChildAt(0).findViewById(R.id.purchase_imagebtn)).getText().toString());
        assertEquals("USD $4.99", ((TextView) store.getChildAt(1).findViewById(R.id.purchase_imagebtn)).getText().toString());
        // The second package is bought, at position 1 with id 1.
        store.performItemClick(store.getChildAt(1), 1, 1);
        // the store stand-in answers unpaid: the purchase's error shows, and no credit is added
        BooleanSupplier unpaid = () -> {
            // The latest dialog's standard message view is read. Its text must start with the
            // purchase error code.
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return message != null && message.getText().toString().startsWith("EX-2004");
        };
        until(unpaid);
        assertTrue(unpaid.getAsBoolean());
        // An unpaid purchase leaves the credit unchanged.
        assertEquals(credit, (long) ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit());
    }

    @Test
    public void artistsPhotoPostIsListedInTheFeed() throws Exception {
        login("+16502530001");
        Object[] posted = new Object[1];
        // The task is given the photo type, a caption, an empty string, the listener and two
        // nulls. It runs with the address of an image the local server serves.
        new FeedUploadTask(ContentType.PHOTO, "Backstage tonight", "", new FeedUploadTask.FeedUploadListener() {
            @Override public void onSuccess() { posted[0] = "ok"; }
            @Override public void onProgress(Integer progress) { }
            @Override public void onFailure(String errorMsg) { posted[0] = "failed: " + errorMsg; }
        }, null, null).execute("http://127.0.0.1:" + SERVER.port() + "/files/img/post1.png");
        waitFor(posted);
        assertEquals("ok", posted[0]);
        // The new post must show up among the first three posts the feed lists.
        String feed = new Gson().toJson(await(cb -> ApiManager.getInstance().getPosts(0, 3, cb)));
        assertTrue(feed.contains("Backstage tonight"));
    }

    @Test
    public void aStickerPickedInTheComposerIsPostedAndListedInTheFeed() throws Exception {
        login("+16502530001");
        // The config service is created and started with the "downloadSingleArtistConfig" action
        // and the forum id. The test then waits until it has unpacked the sticker zip the picker
        // needs.
        Robolectric.buildService(OfficialDownloadConfigService.class, new Intent().putExtra("forumId", SysApplication.forumId)
                .setAction("downloadSingleArtistConfig")).create().startCommand(0, 1);
        until(() -> StickerAssetUtil.isStickerZipUnpacked("a637_01_02.zip"));
        NotzzUploadActivity composer = Robolectric.buildActivity(NotzzUploadActivity.class).setup().get();
        composer.findViewById(R.id.notzz_choose_articon_button).performClick();
        ShadowLooper.idleMainLooper();
        // The sticker picker opens in a popup window, and its pager holds one page per sticker
        // set.
        ViewPager sets = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.articons_pager);
        GridView stickers = null;
        // The loop walks the pager's child views in order and stops at the first grid that holds
        // stickers.
        for (int i = 0; stickers == null || stickers.getCount() == 0; i++) {
            stickers = sets.getChildAt(i).findViewById(R.id.articon_gridView);
        }
        // Grid items are Files. The file name is kept so the posted feed can be searched for it.
        String sticker = ((File) stickers.getItemAtPosition(0)).getName();
        // The adapter builds a view for the first sticker so its icon can be clicked. That opens a
        // preview popup, and the preview's image is clicked next.
        stickers.getAdapter().getView(0, null, stickers).findViewById(R.id.articon_icon).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.articon_imageview).performClick();
        // Done sends the post. The composer finishing is taken to mean the send completed.
        composer.findViewById(R.id.tvDone).performClick();
        until(composer::isFinishing);
        assertTrue(new Gson().toJson(await(cb -> ApiManager.getInstance().getPosts(0, 3, cb))).contains(sticker));
    }

    @Test
    public void theArtistRepostsAFanPostFromItsPageInTheComposer() throws Exception {
        login("+16502530001");
        // The post id must be passed as a long extra (401L).
        FanFeedSingleActivity page = Robolectric.buildActivity(FanFeedSingleActivity.class, new Intent().putExtra("fanFeedId", 401L)).setup().get();
        // taps count once the post has loaded
        until(() -> {
            // Taps are repeated on every poll until one starts an activity.
            // peekNextStartedActivity doesn't consume the intent, so getNextStartedActivity below
            // still finds it.
            page.findViewById(R.id.artist_repost_image).performClick();
            return shadowOf(page).peekNextStartedActivity() != null;
        });
        // Butter Knife takes taps again once the looper has run
        ShadowLooper.idleMainLooper();
        Intent composer = shadowOf(page).getNextStartedActivity();
        assertEquals(NotzzUploadActivity.class.getName(), composer.getComponent().getClassName());
        // The composer receives the fan post as a deep link built from its id, 401.
        assertEquals("esc://a637/fanfeed/401", composer.getStringExtra("deeplink"));
    }

    @Test
    public void boostingWithTooFewCreditsOffersToGetCredits() throws Exception {
        login("+15550117");
        RecyclerView feed = AppStartTest.startFromLauncher().findViewById(R.id.list_view);
        // The wait lasts until a post row with the star button is bound.
        until(() -> feed.findViewById(R.id.my_star_layout) != null);
        // the first star spends a new fan's ten credits; another tap opens the boost options
        feed.findViewById(R.id.my_star_layout).performClick();
        // After the first star, the header must read "0" before the second tap. Otherwise the
        // second tap could still see credits.
        until(() -> "0".equals(SysApplication.getInstance().creditViewModel.getHeartsText()));
        feed.findViewById(R.id.my_star_layout).performClick();
        ShadowLooper.idleMainLooper();
        // The boost options open in a popup. Its one-star button offers "Get credits" instead of a
        // boost.
        View oneStar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.vOneButton);
        assertEquals("Get credits", ((TextView) oneStar.findViewById(R.id.tvOneButtonBuyCredit)).getText().toString());
        oneStar.performClick();
        // Tapping that button opens a dialog whose OK button also reads "Get credits".
        TextView getCredits = ShadowDialog.getLatestDialog().findViewById(R.id.tvOk);
        assertEquals("Get credits", getCredits.getText().toString());
    }

    @Test
    public void theCreditHistoryTabListsTheFansPaidCreditBill() throws Exception {
        login("+16502530002");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ((TabWidget) history.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick();
        // The wait needs tvCredit to exist and be shown, since the tab's rows load after the
        // click.
        until(() -> history.findViewById(R.id.tvCredit) != null && history.findViewById(R.id.tvCredit).isShown());
        // The title and amount are read from the same row, found as tvCredit's parent.
        View row = (View) history.findViewById(R.id.tvCredit).getParent();
        assertEquals("100 credits", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("100", ((TextView) row.findViewById(R.id.tvCredit)).getText().toString());
    }

    /** Signs in by SMS PIN, as the phone login screens do, and keeps the tokens. */
    public static void login(String phone) throws InterruptedException {
        // The PIN request must not fail. The server then hands the test the PIN through pinFor.
        Object pinSent = await(cb -> ApiManager.getInstance().requestSmsCode(phone, cb));
        assertFalse(String.valueOf(pinSent), String.valueOf(pinSent).startsWith("failed"));
        boolean[] saved = new boolean[1];
        // The Kotlin callback must return Unit.INSTANCE when written in Java. It records the
        // result and then releases await with onSuccess(null), which await turns into "ok".
        await(cb -> ApiManager.getInstance().loginWithSms(phone, SERVER.pinFor(phone),
                new LoginHelper.ResultCallback(new SmsLogin(), ok -> { saved[0] = (Boolean) ok; cb.onSuccess(null); return Unit.INSTANCE; })));
        // The verify step must report the tokens saved before SmsLogin.login runs. The order is
        // request, verify, then login.
        assertTrue(saved[0]);
        boolean[] loggedIn = new boolean[1];
        // A second SmsLogin completes the sign-in with the saved tokens, and its result must be
        // true.
        await(cb -> new SmsLogin().login(ok -> { loggedIn[0] = (Boolean) ok; cb.onSuccess(null); return Unit.INSTANCE; }));
        assertTrue(loggedIn[0]);
    }

    /** Redeems a coupon as the redemption screens do (check, bill, verify); the verification's answer lands in redeemed[0]. */
    public static void redeem(String coupon, Object[] redeemed) {
        // Each step's callback starts the next one. The check's request feeds createBill, and the
        // new bill id feeds verifyBill with the same coupon. Only the final verification's flag is
        // written out, so callers wait on redeemed[0].
        RedemptionUtil.checkCouponValid(coupon, (ok, request, status, code, msg) -> {
            RedemptionUtil.createBill((BillingCreateBillRequest) request, (created, billId, status2, code2, msg2) -> {
                RedemptionUtil.verifyBill(billId, new BillingBillVerificationRequest().couponCode(coupon),
                        (verified, status3, code3, msg3) -> { redeemed[0] = verified; return Unit.INSTANCE; });
                return Unit.INSTANCE; });
            return Unit.INSTANCE; });
    }

    @Test
    public void aWrongPinFailsWithTheCodeTheLoginScreenReads() throws Exception {
        String phone = "+15550103";
        await(cb -> ApiManager.getInstance().requestSmsCode(phone, cb));
        // The wrong PIN is chosen to differ from the real one. If the server's PIN is "000000",
        // "111111" is sent, and otherwise "000000".
        String wrong = SERVER.pinFor(phone).equals("000000") ? "111111" : "000000";
        // The membership API is called directly, so the raw ApiException reaches await and is kept
        // in lastError.
        Object failed = await(cb -> ApiManager.getInstance().getMembershipApi().verifyPincode(new MembershipPincodeVerificationRequest()
                .forumId(SysApplication.forumId).phoneNumber(phone).pincode(wrong).deviceUuid(SysApplication.getInstance().getDeviceUuid()), cb));
        assertTrue(String.valueOf(failed), String.valueOf(failed).startsWith("failed"));
        // The response body is JSON, and its numeric "code" field must be 112003.
        assertEquals(112003, new Gson().fromJson(lastError.getResponseBody(), JsonObject.class).get("code").getAsInt());
    }

    @Test
    public void couponRedeemsButAStoreBillWithoutPaymentFails() throws Exception {
        login("+15550101");
        // waitFor watches only slot 0. Slot 1 is filled in the same callback, with the bill
        // request that the coupon check builds.
        Object[] step = new Object[2];
        RedemptionUtil.checkCouponValid("MIRA-POSTER", (ok, request, status, code, msg) -> {
            step[0] = ok; step[1] = request; return Unit.INSTANCE; });
        waitFor(step);
        assertEquals(Boolean.TRUE, step[0]);
        BillingCreateBillRequest request = (BillingCreateBillRequest) step[1];

        Object[] bill = new Object[2];
        RedemptionUtil.createBill(request, (ok, billId, status, code, msg) -> {
            bill[0] = ok; bill[1] = billId; return Unit.INSTANCE; });
        waitFor(bill);
        assertEquals(Boolean.TRUE, bill[0]);

        Object[] verified = new Object[1];
        // The first bill is verified with the coupon code and must succeed.
        RedemptionUtil.verifyBill((Long) bill[1], new BillingBillVerificationRequest().couponCode("MIRA-POSTER"),
                (ok, status, code, msg) -> { verified[0] = ok; return Unit.INSTANCE; });
        waitFor(verified);
        assertEquals(Boolean.TRUE, verified[0]);

        // The second bill reuses the same request.
        Object[] bill2 = new Object[2];
        RedemptionUtil.createBill(request, (ok, billId, status, code, msg) -> {
            bill2[0] = ok; bill2[1] = billId; return Unit.INSTANCE; });
        waitFor(bill2);
        Object[] unpaid = new Object[1];
        // This bill is verified with a payment bill id instead of the coupon, and the verification
        // must answer false.
        RedemptionUtil.verifyBill((Long) bill2[1], new BillingBillVerificationRequest().paymentMethodBillId("no-store-order"),
                (ok, status, code, msg) -> { unpaid[0] = ok; return Unit.INSTANCE; });
        waitFor(unpaid);
        assertEquals(Boolean.FALSE, unpaid[0]);
    }

    @Test
    public void anEmptyUnknownOrUsedCouponCodeShowsItsMessageAndTheSecondCouponRaisesTheCredit() throws Exception {
        login("+15550111");
        long credit = ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit();
        Object[] redeemed = new Object[1];
        redeem("TOUR-BOOK", redeemed);
        waitFor(redeemed);
        assertEquals(Boolean.TRUE, redeemed[0]);
        // The coupon adds 100 credits. For example, 20 before gives 120.
        assertEquals(credit + 100, (long) ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit());

        RedemptionActivity screen = Robolectric.buildActivity(RedemptionActivity.class).setup().get();
        TextView error = screen.findViewById(R.id.tvError);
        // Each pair is an entered code and the message it must show. The third entry is the coupon
        // redeemed above, so it now counts as used.
        String[][] messages = {{"", "Enter your code"}, {"NO-SUCH-CODE", "This code is not valid"}, {"TOUR-BOOK", "This code has already been used"}};
        for (String[] entered : messages) {
            ((EditText) screen.findViewById(R.id.etRedeemCode)).setText(entered[0]);
            screen.findViewById(R.id.tvConfirm).performClick();
            // The same error view serves every case, so the wait matches the exact new text rather
            // than just visibility.
            until(() -> error.getVisibility() == View.VISIBLE && entered[1].equals(error.getText().toString()));
            assertEquals(entered[1], error.getText().toString());
        }
    }

    /** The Activity row puts the sender's name before the message, so the message doesn't name him again. */
    @Test
    public void fanCommentsReachTheArtistsAndTheFansInboxes() throws Exception {
        login("+15550133");
        commentThroughEms(102, "For the inbox");
        // The same fan also comments on fan post 401 through the fan feed client, with an article
        // in JSON form.
        await(cb -> ApiManager.getInstance().getFanFeedClient().createComment(401, new FanFeedContentRequest().type(0).article("[{\"t\":0,\"w\":\"Nice\"}]"), cb));
        // Each post owner signs in in turn, paired with the path of the post they own.
        for (String[] owner : new String[][]{{"+16502530001", "feed/102"}, {"+16502530002", "fanfeed/401"}}) {
            login(owner[0]);
            String inbox = new Gson().toJson(await(cb -> ApiManager.getInstance().getActivityMessages(0, cb)));
            // The inbox must hold the "commented on your post" text and the post's path.
            assertTrue(inbox, inbox.contains("\"commented on your post\"") && inbox.contains(owner[1]));
        }
    }

    /** The text of a list's rows, top to bottom. */
    private static String rowTexts(View view) {
        // A TextView adds its text and a newline. Any other view that isn't a group adds nothing.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        // Children are visited depth-first in child order, so the text follows the views' order.
        // For example, a group holding a TextView "a" and a group with a TextView "b" gives
        // "a\nb\n".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(rowTexts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    @Test
    public void replyPagesReadOldestToNewestWithTheUsersOwnReplyLast() throws Exception {
        login("+15550131");
        HistoryActivity home = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The reply screen of comment 201 on post 101 is opened, and its rows must read in the
        // order checked below.
        ActivityNavigator.openFeedReply(home, 101, 201, null);
        RecyclerView artist = Robolectric.buildActivity(CommentReplyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get()
                .findViewById(R.id.comment_recyclerview);
        until(() -> rowTexts(artist).contains("Same here") && rowTexts(artist).contains("Thank you Ana!"));
        String rows = rowTexts(artist);
        // The earlier reply must come before the later one in the joined text.
        assertTrue(rows, rows.indexOf("Thank you Ana!") < rows.indexOf("Same here"));

        ActivityNavigator.openFanFeedReply(home, 401, 501, null);
        FanFeedReplyActivity fan = Robolectric.buildActivity(FanFeedReplyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView replies = fan.findViewById(R.id.comment_recyclerview);
        until(() -> rowTexts(replies).contains("Thanks Ben"));
        ((EditText) fan.findViewById(R.id.comment_editText)).setText("After Ana");
        fan.findViewById(R.id.send_button).performClick();
        until(() -> rowTexts(replies).contains("After Ana"));
        // The screen is opened a second time, so the order checked is the one the server returns.
        ActivityNavigator.openFanFeedReply(home, 401, 501, null);
        RecyclerView reopened = Robolectric.buildActivity(FanFeedReplyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get()
                .findViewById(R.id.comment_recyclerview);
        until(() -> rowTexts(reopened).contains("After Ana") && rowTexts(reopened).contains("Thanks Ben"));
        rows = rowTexts(reopened);
        assertTrue(rows, rows.indexOf("Thanks Ben") < rows.indexOf("After Ana"));
    }

    /** The delivery form as the code step leaves it, once the server's provinces are listed. */
    private static RedemptionActivity deliveryForm(String phone) throws Exception {
        // Each delivery form test signs in its own account first.
        login(phone);
        RedemptionActivity screen = Robolectric.buildActivity(RedemptionActivity.class).setup().get();
        // Calling onCodeValidated directly, with an empty bill request, moves the screen past the
        // code step to the delivery form.
        screen.onCodeValidated("MIRA-POSTER", new BillingCreateBillRequest());
        // The form is ready once the province spinner holds more than two entries.
        until(() -> screen.findViewById(R.id.spProvince) != null && ((Spinner) screen.findViewById(R.id.spProvince)).getCount() > 2);
        return screen;
    }

    @Test
    public void anUntouchedDeliveryFormShowsNoErrorAndContinueOffersToSkipTheDelivery() throws Exception {
        RedemptionActivity screen = deliveryForm("+15550132");
        EditText name = screen.findViewById(R.id.etName);
        assertEquals("Name", name.getHint().toString());
        // Focus moves into the name field and out again without any typing. Neither field may then
        // show an error.
        name.requestFocus();
        screen.findViewById(R.id.etEmail).requestFocus();
        assertFalse(screen.findViewById(R.id.tvErrorName).isShown() || screen.findViewById(R.id.tvErrorEmail).isShown());
        // Continue on the empty form opens a dialog rather than an error.
        screen.findViewById(R.id.tvConfirm).performClick();
        ShadowLooper.idleMainLooper();
        // Back and OK stand apart, each a finger's height
        View back = ShadowDialog.getLatestDialog().findViewById(R.id.tvLeft), ok = ShadowDialog.getLatestDialog().findViewById(R.id.tvRight);
        // Each button must be at least 40 px tall.
        assertTrue(back.getHeight() >= 40 && ok.getHeight() >= 40);
        // OK returns to the code screen, which must show the code entered before.
        ok.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("MIRA-POSTER", ((TextView) screen.findViewById(R.id.tvRedeemCode)).getText().toString());
    }

    @Test
    public void aFilledDeliveryFormFlagsABadFieldAndWalksTheAreasDownToThePostalCode() throws Exception {
        RedemptionActivity screen = deliveryForm("+15550134");
        ((EditText) screen.findViewById(R.id.etName)).setText("Zoe");
        screen.findViewById(R.id.tvConfirm).performClick();
        assertTrue(screen.findViewById(R.id.tvErrorEmail).isShown());
        assertFalse(screen.findViewById(R.id.tvErrorName).isShown());
        // The four area levels are worked top to bottom. Each waits for more than one entry,
        // selects index 1 and idles the looper so the next level loads.
        int[] levels = {R.id.spProvince, R.id.spCity, R.id.spDistrict, R.id.spSubDistrict};
        for (int level : levels) {
            Spinner spinner = screen.findViewById(level);
            until(() -> spinner.getCount() > 1);
            spinner.setSelection(1);
            ShadowLooper.idleMainLooper();
        }
        // Walking down the four levels must fill in the postal code.
        assertEquals("90012", ((TextView) screen.findViewById(R.id.tvPostal)).getText().toString());
    }

    @Test
    public void mentionSearchFindsAFanByName() throws Exception {
        login("+15550104");
        // The results are cleared first, so the search starts from an empty result. fetchData then
        // returns its list directly.
        UserTaggingServer.INSTANCE.clearResult();
        List<F2FBean> found = UserTaggingServer.INSTANCE.fetchData("Ana", false);
        assertTrue(new Gson().toJson(found), found.stream().anyMatch(b -> "Ana".equals(b.getNick_name())));
    }

    @Test
    public void aSignedInDeviceRegistersWithTheInstallsPushToken() throws Exception {
        login("+15550115");
        // The install's push token must exist, and the server must record it among its device
        // registration ids.
        String token = MainActivity.getFcmToken();
        assertNotNull(token);
        until(() -> ServerState.deviceRegIds(SERVER).contains(token));
        assertTrue(token, ServerState.deviceRegIds(SERVER).contains(token));
    }

    @Test
    public void aPhoneLoginFillsItsPinFromTheSmsRetriever() throws Exception {
        // No login is done first. The screen itself requests the PIN after Next is tapped.
        PhoneLoginActivity screen = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.etPhoneNumber)).setText("+16502530111");
        screen.findViewById(R.id.tvNext).performClick();
        int[] fields = {R.id.etConfirmationCode1, R.id.etConfirmationCode2, R.id.etConfirmationCode3,
                R.id.etConfirmationCode4, R.id.etConfirmationCode5, R.id.etConfirmationCode6};
        StringBuilder pin = new StringBuilder();
        // The wait lasts until the sixth PIN field is filled. The six fields are then joined in
        // order and compared with the server's PIN.
        until(() -> screen.findViewById(fields[5]) != null && ((EditText) screen.findViewById(fields[5])).length() > 0);
        for (int field : fields) pin.append(((EditText) screen.findViewById(field)).getText());
        assertEquals(SERVER.pinFor("+16502530111"), pin.toString());
        // Filling the PIN must not raise any toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFanBoardListsEachFanOnce() throws Exception {
        login("+15550119"); // a fan signed in before on this device, whose ticket built the EMS client
        // The EMS client is built while the earlier account is signed in, before the second
        // account signs in.
        EscapeXApi.getClient();
        login("+15550116");
        RecyclerView list = Robolectric.buildActivity(FanBoardActivity.class).setup().get().findViewById(R.id.user_scroe_listView);
        until(() -> list.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            String row = ((TextView) list.getChildAt(i).findViewById(R.id.fan_nickname_textView)).getText().toString();
            // The name is read from after the first space. If there is no space, indexOf gives -1
            // and the whole text is kept. For example, "7 fan" gives "fan".
            names.add(row.substring(row.indexOf(' ') + 1));
        }
        assertTrue(names.toString(), names.contains(SysApplication.getInstance().getMyNickName()));
        // An equal set size and list size means no name repeats among the rows laid out.
        assertEquals(names.toString(), new HashSet<>(names).size(), names.size());
    }

    @Test
    public void deviceRegistersOnceAndIsRemovedOnce() throws Exception {
        login("+15550105");
        DeviceService devices = ApiManager.getInstance().getDeviceService();
        // Registering twice must return the same device id, so the second call doesn't add a
        // device.
        Object first = await(devices::createDevice);
        Object again = await(devices::createDevice);
        long id = ((DeviceCreateOrUpdateOwnDeviceResponse) first).getData().getDeviceId();
        assertEquals(id, (long) ((DeviceCreateOrUpdateOwnDeviceResponse) again).getData().getDeviceId());
        // The first delete must succeed, and the second must fail because the device is already
        // gone.
        assertFalse(String.valueOf(await(cb -> ApiManager.getInstance().deleteDevice(id, cb))).startsWith("failed"));
        assertTrue(String.valueOf(await(cb -> ApiManager.getInstance().deleteDevice(id, cb))).startsWith("failed"));
    }

    @Test
    public void uploadedPhotoIsServedBack() throws Exception {
        login("+15550102");
        // The server returns a presigned upload URL for a fan feed photo.
        Object presigned = await(cb -> ApiManager.getInstance().uploadResource(
                ResourceUploadingRequest.ResourceAssociationTypeEnum.FAN_FEED, ResourceUploadingRequest.ResourceTypeEnum.PHOTO, cb));
        String url = ((MultimediaCreatePresignedUrlResponse) presigned).getData().getUrl();
        File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), "a small photo".getBytes(StandardCharsets.UTF_8));
        Object[] uploaded = new Object[1];
        new FileUploadTask(photo, url, new FileUploadTask.FileUploadListener() {
            @Override public void onSuccess(int responseCode) { uploaded[0] = responseCode; }
            @Override public void onProgress(Integer progress) { }
            @Override public void onFailure(int responseCode) { uploaded[0] = "failed " + responseCode; }
        }).execute();
        waitFor(uploaded);
        assertEquals(200, uploaded[0]);
        // Cutting the query string off the presigned URL leaves the plain address the file is
        // served from. Its bytes must match what was uploaded.
        try (InputStream in = new URL(url.substring(0, url.indexOf('?'))).openStream()) {
            assertEquals("a small photo", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * A condition is built over the slot, so it is read afresh on each round of the wait.
     */
    private static void waitFor(Object[] answer) throws InterruptedException {
        until(() -> answer[0] != null);
        assertNotNull("no answer", answer[0]);
    }

    @Test
    public void openingAScreenWhileSignedInPingsForeground() throws Exception {
        login("+15550102");
        long userId = SysApplication.userId;
        // No foreground time may be recorded before the screen opens.
        assertNull(ServerState.lastForegroundAt(SERVER, userId));
        // Opening a screen while signed in must record a foreground time for this user on the
        // server.
        Robolectric.buildActivity(HistoryActivity.class).setup();
        until(() -> ServerState.lastForegroundAt(SERVER, userId) != null);
        assertNotNull(ServerState.lastForegroundAt(SERVER, userId));
    }

    @Test
    public void fanFeedPostAfterSmsLoginIsListed() throws Exception {
        login("+15550100");

        FanFeedClient client = ApiManager.getInstance().getFanFeedClient();
        // The count is taken before the post, and it must be exactly one higher after it.
        int before = posts(client).size();
        // Type 3 is sent with an article in plain text and photo metadata in JSON.
        Object created = await(cb -> client.createPost(new FanFeedContentRequest().type(3).article("My first fan post").metadata("{\"photo\":\"https://example.com/p.jpg\"}"), cb));
        assertFalse(String.valueOf(created), String.valueOf(created).startsWith("failed"));
        List<FanFeedBean> after = posts(client);
        assertEquals(before + 1, after.size());
        assertTrue(new Gson().toJson(after).contains("My first fan post"));
    }

    @Test
    public void aFansPhotoPostCommentAndReplyShowWhereTheyAreSent() throws Exception {
        login("+15550112");
        // The credit is read first, so the final check can show that no star was spent without a
        // boost tap.
        long credit = ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit();
        File photo = File.createTempFile("pick", ".png");
        // The server's sample image is saved to a temp file to serve as the picked photo.
        try (InputStream in = new URL("http://127.0.0.1:" + SERVER.port() + "/files/img/post1.png").openStream()) {
            Files.write(photo.toPath(), in.readAllBytes());
        }
        // The composer is opened with the photo flag and the file's path in its extras.
        FanFeedUploadActivity composer = Robolectric.buildActivity(FanFeedUploadActivity.class,
                new Intent().putExtra("BUNDLE_IS_PHOTO", true).putExtra("BUNDLE_PATH", photo.getPath())).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) composer.findViewById(R.id.etInput)).setText("Fresh from the composer");
        composer.findViewById(R.id.header_layout_right).performClick();
        // the subscription is on and the fan hasn't paid: the trial quota's paywall, then "remind me later"
        until(() -> shadowOf(composer).peekNextStartedActivityForResult() != null);
        // The paywall intent is consumed. A SubscribeActivity is then built from it, closed, and
        // the "remind me later" choice is made in its dialog.
        Intent paywall = shadowOf(composer).getNextStartedActivityForResult().intent;
        SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, paywall).setup().get();
        subscribe.findViewById(R.id.btnClose).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tvLeft).performClick();
        // The paywall's result code is handed back to the composer, which then goes on to post.
        shadowOf(composer).receiveResult(paywall, shadowOf(subscribe).getResultCode(), null);
        until(composer::isFinishing);
        // The first post listed must be this one, carrying the composer's text.
        FanFeedBean post = posts(ApiManager.getInstance().getFanFeedClient()).get(0);
        assertTrue(post.content.getArticle(), post.content.getArticle().contains("Fresh from the composer"));

        // opened by id, as a deep link does: the post is fetched first
        HistoryActivity home = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ActivityNavigator.openFanFeedComment(home, post.postId, null);
        FanFeedCommentActivity comments = Robolectric.buildActivity(FanFeedCommentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView list = comments.findViewById(R.id.comment_recyclerview);
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        int rows = list.getAdapter().getItemCount();
        ((EditText) comments.findViewById(R.id.comment_editText)).setText("First!");
        comments.findViewById(R.id.send_button).performClick();
        until(() -> list.getAdapter().getItemCount() > rows);
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        // One second of looper time lets any delayed star spending happen before the credit check.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("a star was spent with no boost tap", credit,
                (long) ((BillingGetUserCreditResponse) await(cb -> ApiManager.getInstance().queryUserCredit(cb))).getData().getUserCredit());

        // The post's comments are listed on the server, and the first comment's id opens its reply
        // screen.
        FanFeedCommentListResponse listed = (FanFeedCommentListResponse) await(cb -> ApiManager.getInstance().getFanFeedComments(post.postId, 1, cb));
        ActivityNavigator.openFanFeedReply(home, post.postId, listed.getCommentList().get(0).getCommentId(), null);
        FanFeedReplyActivity reply = Robolectric.buildActivity(FanFeedReplyActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView replies = reply.findViewById(R.id.comment_recyclerview);
        until(() -> replies.getAdapter() != null && replies.getAdapter().getItemCount() > 0);
        ((EditText) reply.findViewById(R.id.comment_editText)).setText("A reply");
        reply.findViewById(R.id.send_button).performClick();
        until(() -> replies.getAdapter().getItemCount() > 1);
        // Exactly two rows are expected once the reply is sent.
        assertEquals("the reply isn't shown", 2, replies.getAdapter().getItemCount());
    }

    @Test
    public void aFanVideoPostsSinglePageOpens() throws Exception {
        login("+15550113");
        FanFeedClient client = ApiManager.getInstance().getFanFeedClient();
        // Type 1 carries video metadata: the format, and a link to a clip the local server serves.
        await(cb -> client.createPost(new FanFeedContentRequest().type(1).article("[{\"t\":0,\"w\":\"My clip\"}]")
                .metadata("{\"res_format\": \"mp4\",\"res_link\":\"http://127.0.0.1:" + SERVER.port() + "/files/video/rehearsal.mp4\"}"), cb));
        HistoryActivity home = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // The first post listed is the clip just posted, and it is opened by id.
        ActivityNavigator.openFanFeed(home, posts(client).get(0).postId, null);
        FanFeedSingleActivity single = Robolectric.buildActivity(FanFeedSingleActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TextView caption = single.findViewById(R.id.caption);
        until(() -> caption.getText().toString().contains("My clip"));
        assertTrue(caption.getText().toString().contains("My clip"));
    }

    @Test
    public void hidingAFanPostTakesItsRowAwayAtOnce() throws Exception {
        login("+15550114");
        MainActivity main = AppStartTest.startFromLauncher();
        SocialMediaFragment hub = (SocialMediaFragment) MainActivity.fragments.get(MainActivity.webPosition);
        hub.onClick(main.findViewById(R.id.btnFanFeed));
        // The wait needs the fragment, its adapter and at least one post.
        until(() -> hub.fanFeedFragment != null && hub.fanFeedFragment.adapter != null && !hub.fanFeedFragment.adapter.posts.isEmpty());
        FanFeedAdapter feed = hub.fanFeedFragment.adapter;
        // Once posts have loaded, the empty-list notice must be gone.
        assertEquals("'no posts' drawn over the list", View.GONE, hub.fanFeedFragment.tvNoData.getVisibility());
        int rows = feed.getItemCount();
        FanFeedBean post = feed.posts.get(0);
        // The post is hidden on the server first. selectPost then tells the adapter, which must
        // drop the row.
        await(cb -> ApiManager.getInstance().hidePost(post.postId, cb));
        feed.selectPost(post);
        ShadowLooper.idleMainLooper();
        assertEquals(rows - 1, feed.getItemCount());
        assertFalse(feed.posts.contains(post));
    }

    private static List<FanFeedBean> posts(FanFeedClient client) throws InterruptedException {
        List<List<FanFeedBean>> loaded = new ArrayList<>();
        // the fan feed counts start from 1, as its list screen sends it
        client.requestPosts(1, 50, new ListLoadListener() {
            @Override public void onLoaded(List<FanFeedBean> list) { loaded.add(list); }
            @Override public void onEmpty() { loaded.add(new ArrayList<>()); }
        });
        until(() -> !loaded.isEmpty());
        // get(0) throws IndexOutOfBoundsException if no answer arrived within about ten seconds.
        return loaded.get(0);
    }
}
