/*
 * Throttles comments and fan-feed posts for non-artist users, with limits loaded from remote
 * config when the singleton is first built. Comments are tracked in an in-memory sliding window of
 * recent records. isCommentAllowed checks that window for a repeated text or a burst; when it
 * refuses, it shows a banner and dims the send icons. The timer that ends the cooldown drops the
 * oldest record so the window can pass again. recordComment is the only method that adds to the
 * window, so the check itself never counts a comment. Post throttling instead keeps a JSON array
 * of upload timestamps and a cooling start time in SharedPreferences, both read by isGrantUpload.
 */
package mobi.quarador.music.standard.util.cooldown;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milevio.EventParams;

import quarador.android.a637.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.util.AccountHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class CoolDownManager {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile CoolDownManager sInstance = null;
    /**
     * Defaults in milliseconds: a 60 s burst window, a 4 s same-text window, a 30 s cooldown and 5
     * comments. The constructor overwrites all seven limits here and below with remote config
     * values.
     */
    private long intervalCoolDownTime = 60 * 1000;
    private long intervalContextTime = 4 * 1000;
    private long coolingTime = 30 * 1000;
    private int coolDownLimitContent = 5;

    /**
     * Post throttling: at most fanFeedLimitPost uploads within fanFeedIntervalTime before a
     * fanFeedCoolingTime lockout; the defaults are 10 min, 2 h and 3 posts.
     */
    private long fanFeedIntervalTime = 10 * 60 * 1000;
    private long fanFeedCoolingTime = 2 * 60 * 60 * 1000;
    private int fanFeedLimitPost = 3;
    /**
     * Newest record last; null until the first recordComment, which keeps it at no more than
     * coolDownLimitContent entries.
     */
    private List<CommentRecord> history;

    /**
     * Banner kinds passed from showCoolDown to startCoolDownTimer; each picks both the wording and
     * the wait.
     */
    private final int typeCoolDown = 0;
    private final int typeSameContent = 1;
    private final float dimmedAlpha = 0.5f;
    private final float normalAlpha = 1.0f;
    public SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    /**
     * Set by showCoolDown from the comment field's root view and reused by the clear button, the
     * timer and hideCoolDownLayout; null before the first banner.
     */
    private LinearLayout coolDownLayout;

    @SuppressLint("CommitPrefEdits")
    private CoolDownManager() {
        new StringBuilder("coolDownLimitContent = ").append(RemoteConfigHolder.config.commentInterval.contentLimit).toString();
        new StringBuilder("intervalCoolDownTime = ").append(RemoteConfigHolder.config.commentInterval.coolDownTime).toString();
        new StringBuilder("intervalContextTime = ").append(RemoteConfigHolder.config.commentInterval.sameContentTime).toString();
        new StringBuilder("coolingTime = ").append(RemoteConfigHolder.config.commentInterval.contentLimitCoolingTime).toString();
        coolDownLimitContent = RemoteConfigHolder.config.commentInterval.contentLimit;
        intervalCoolDownTime = RemoteConfigHolder.config.commentInterval.coolDownTime.intValue();
        intervalContextTime = RemoteConfigHolder.config.commentInterval.sameContentTime.intValue();
        coolingTime = RemoteConfigHolder.config.commentInterval.contentLimitCoolingTime.intValue();
        new StringBuilder("fanFeedLimitPost = ").append(RemoteConfigHolder.config.postInterval.contentLimit).toString();
        new StringBuilder("fanFeedIntervalTime = ").append(RemoteConfigHolder.config.postInterval.coolDownTime).toString();
        new StringBuilder("fanFeedCoolingTime = ").append(RemoteConfigHolder.config.postInterval.contentLimitCoolingTime).toString();
        fanFeedLimitPost = RemoteConfigHolder.config.postInterval.contentLimit;
        fanFeedIntervalTime = RemoteConfigHolder.config.postInterval.coolDownTime.intValue();
        fanFeedCoolingTime = RemoteConfigHolder.config.postInterval.contentLimitCoolingTime.intValue();

        // One editor is created here and shared; every write through it in this class is committed
        // at once.
        preferences = SysApplication.getInstance().preferenceHelper.preferences;
        editor = preferences.edit();
    }

    public static CoolDownManager getInstance() {
        if (sInstance == null) {
            synchronized (CoolDownManager.class) {
                if (sInstance == null) {
                    sInstance = new CoolDownManager();
                }
            }
        }
        return sInstance;
    }


    /**
     * One sent comment: its text and the wall-clock millis when recordComment stored it.
     */
    final class CommentRecord {
        long time;
        String content;

        private CommentRecord() {
        }

    }

    /**
     * Returns the stored upload timestamps, or an empty array when the preference is missing,
     * empty or not valid JSON.
     */
    public final JSONArray getFanFeedUpload() {
        JSONArray arr = new JSONArray();
        String fanFeedUpLoadCache = preferences.getString("FANFEED_UPLOAD", "");
        if (!TextUtils.isEmpty(fanFeedUpLoadCache)) {
            try {
                arr = new JSONArray(fanFeedUpLoadCache);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }

    /**
     * A stored cooling start of 0 means no lockout is active.
     */
    public final boolean isGrantUpload() {
        final long inCoolingTime = preferences.getLong("IN_COOLING_TIME", 0);
        if (0 != inCoolingTime) {
            final long duration = System.currentTimeMillis() - inCoolingTime;
            if (duration < fanFeedCoolingTime) {
                return false;
            }
            // The lockout has expired, so it is cleared along with the timestamp history and
            // counting restarts from zero.
            editor.putLong("IN_COOLING_TIME", 0).commit();
            editor.putString("FANFEED_UPLOAD", "").commit();
            return true;
        }

        final JSONArray fanFeedUpload = getFanFeedUpload();
        final int uploadCount = fanFeedUpload.length();
        new StringBuilder("isGrantUpload - getFanFeedLimitPost() = ").append(fanFeedLimitPost).toString();
        // No stored uploads, or a parse error below, falls through to allowing the post.
        if (uploadCount > 0) {
            try {
                //不在冷却时间
                if (uploadCount < fanFeedLimitPost) {
                    return true;
                } else {
                    // Compares the newest timestamp with the one fanFeedLimitPost-1 entries before
                    // it. With a limit of 3, a 10 min interval and uploads at 0, 4 and 8 min, the
                    // span is 8 min, so the lockout begins and posts are refused until 2 h after
                    // the 8 min upload.
                    final long secondActionTime = (long) fanFeedUpload.get(uploadCount - 1);
                    final long firstActionTime = (long) fanFeedUpload.get(uploadCount - fanFeedLimitPost);
                    new StringBuilder("isGrantUpload - getFanFeedIntervalTime() = ").append(fanFeedIntervalTime).toString();
                    if (secondActionTime - firstActionTime > fanFeedIntervalTime) {
                        //间隔过长，不需要进入冷却
                        return true;
                    }
                    // The newest upload time, not the current time, marks the start of the
                    // lockout.
                    editor.putLong("IN_COOLING_TIME", secondActionTime).commit();
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // 第一次评论
        return true;

    }

    /**
     * 获取评论文本，评论焦点，评论背景以及评论发送按钮
     **/

    public final boolean isCommentAllowed(final String pText, Activity pActivity, EditText
            pCommentEditText, ImageView pOutlinedBigIcon, ImageView pOutlinedSmallIcon) {
        // Artists bypass both checks. For others the repeated-text check runs first and wins; only
        // when it passes is an old banner hidden and the burst check run. A refused comment gets
        // the banner, the timer and a Cool_Down event; an allowed one is not recorded here.
        final String content = pText;
        boolean allowPost = false;
        new StringBuilder("isArtist = ").append(SysApplication.getInstance().isArtistLoggedIn()).toString();
        if (SysApplication.getInstance().isArtistLoggedIn()) {
            allowPost = true;
        } else {
            if (isSameAsLastComment(content)) {
                this.showCoolDown(pActivity, pCommentEditText, typeSameContent, pOutlinedBigIcon, pOutlinedSmallIcon);
                SysApplication.getInstance().amplitudeClient.logEvent("Cool_Down", new EventParams().addParam("action", "The_Same_Comment").addParam("User_Name", AccountHelper.instance.getUserAccount()));

            } else {
                hideCoolDownLayout();
                if (isTooManyComments()) {
                    this.showCoolDown(pActivity, pCommentEditText, typeCoolDown, pOutlinedBigIcon, pOutlinedSmallIcon);
                    SysApplication.getInstance().amplitudeClient.logEvent("Cool_Down", new EventParams().addParam("action", "Too_Many_Comments_At_Once").addParam("User_Name", AccountHelper.instance.getUserAccount()));

                } else {
                    allowPost = true;
                }
            }
        }
        return allowPost;
    }

    /**
     * Does nothing before any banner has been shown, since coolDownLayout is still null then.
     */
    private void hideCoolDownLayout() {
        if (null != coolDownLayout && coolDownLayout.getVisibility() == View.VISIBLE)
            coolDownLayout.setVisibility(View.GONE);
    }

    private void showCoolDown(final Activity pActivity, EditText pCommentEditText, final int
            pType, final ImageView pOutlinedBigIcon, final ImageView pOutlinedSmallIcon) {
        // Views are found from the comment field's root view, so the banner must sit in the same
        // window as the field.
        View is = pCommentEditText.getRootView();
        coolDownLayout = is.findViewById(R.id.cool_down_linear_layout);
        coolDownLayout.setBackgroundResource(R.color.color_playlist_background);
        coolDownLayout.setVisibility(View.VISIBLE);
        TextView coolDownTextView = is.findViewById(R.id.cool_down_wording);
        coolDownTextView.setTextColor(pActivity.getResources().getColor(R.color.color_local_video_content));
        String wording;

        switch (pType) {
            case typeCoolDown:
                wording = pActivity.getString(R.string.cool_down_wording);
                // Times are shown in whole seconds; for example, a coolingTime of 30000 fills the
                // placeholder with "30".
                wording = String.format(wording, String.valueOf(coolingTime / 1000));
                coolDownTextView.setText(wording);
                break;
            case typeSameContent:
                String contentPrompt = pActivity.getString(R.string.same_content_wording);
                contentPrompt = String.format(contentPrompt, String.valueOf(intervalContextTime / 1000));
                coolDownTextView.setText(contentPrompt);
                break;
            default:
                break;
        }
        // Dismissing the banner early only hides it; the icons stay dimmed and the timer keeps
        // running.
        is.findViewById(R.id.ico_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                coolDownLayout.setVisibility(View.GONE);
            }

        });
        this.startCoolDownTimer(pActivity, pType, pOutlinedBigIcon, pOutlinedSmallIcon);
    }

    private void startCoolDownTimer(final Activity pActivity, final int pType, final
    ImageView pOutlinedBigIcon, final ImageView pOutlinedSmallIcon) {
        // An unknown type leaves the wait at 0, so the task fires at once.
        long wait = 0;
        switch (pType) {
            case typeCoolDown:
                wait = this.coolingTime;
                break;
            case typeSameContent:
                wait = this.intervalContextTime;
                break;
            default:
                break;
        }

        pOutlinedBigIcon.setAlpha(dimmedAlpha);
        pOutlinedSmallIcon.setAlpha(dimmedAlpha);
        // A new Timer is created for each banner; the task cancels its own Timer, so the
        // background thread ends after one run.
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                t.cancel();
                // The views may only be changed on the UI thread, not on the Timer thread.
                pActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pOutlinedBigIcon.setAlpha(normalAlpha);
                        pOutlinedSmallIcon.setAlpha(normalAlpha);
                        coolDownLayout.setVisibility(View.GONE);
                        try {
                            // Dropping the oldest record shrinks a full window below the limit,
                            // which lets isTooManyComments pass again. With a limit of 5, five
                            // comments in 50 s are blocked; after the cooldown four remain, so the
                            // next check returns false.
                            if (history != null && history.size() >= coolDownLimitContent) {
                                history.remove(0);
                            }
                        } catch (IndexOutOfBoundsException indexException) {
                            Log.e("MechUtil", "IndexOutOfBoundsException e = " + indexException);
                        }
                    }
                });
            }
        }, wait);
    }

    /**
     * 和前一条评论进行对比，如果内容一致，并且发送间隔小于限制时间，则不让上传
     */

    private boolean isSameAsLastComment(String pNewContent) {
        // Missing history or empty text never counts as a repeat.
        if (history == null || history.isEmpty() || TextUtils.isEmpty(pNewContent)) {
            return false;
        }
        int index = history.size() - 1;
        CommentRecord last = history.get(index);
        if (pNewContent.equals(last.content)) {
            long now = System.currentTimeMillis();
            // With a 4000 ms window, the same text sent 3 s after the last one is refused, while
            // one sent 5 s after it is allowed.
            if (now - last.time < intervalContextTime) {
                return true;
            }
        }

        return false;
    }

    /**
     * 限定时间内，评论次数是否达到上限
     */

    private boolean isTooManyComments() {
        if (history == null) {
            return false;
        }
        int total = history.size();
        // Only a full window is judged; recordComment keeps the size at or below the limit.
        if (total != coolDownLimitContent) {
            return false;
        }
        // Measures the span from the oldest to the newest record. For example, a limit of 5 with
        // records at 0, 10, 20, 30 and 50 s gives 50 s, which is within a 60 s interval, so the
        // comment is refused.
        long timeDiff = history.get(coolDownLimitContent - 1).time - history.get(0).time;
        //小于或等于时间间隔

        return timeDiff <= intervalCoolDownTime;
    }

    /**
     * Appends the text with the current time, first dropping the oldest record when the window is
     * full, so the window slides rather than grows.
     */
    public final void recordComment(String pText) {
        if (history == null) {
            history = new ArrayList<>();
        }
        if (history.size() == coolDownLimitContent) {
            history.remove(0);
        }
        CommentRecord rec = new CommentRecord();
        rec.content = pText;
        rec.time = System.currentTimeMillis();
        history.add(rec);
    }
}
