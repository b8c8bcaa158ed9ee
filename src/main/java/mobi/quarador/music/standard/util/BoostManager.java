/*
 * Drives the boost (superstar spending) flow for feed posts. It binds three option buttons (first
 * place, all stars, and a one-star button that also takes a long press) inside an inline bar, a
 * popup window or a tutorial layout. Each choice goes through a credit check, an optional
 * confirmation dialog and an in-app purchase when credits are short, and ends at the boost API. A
 * long press runs a shared scheduler that grows boostStarCount every 50 ms and shows it in a
 * toast, and releasing the finger opens a confirmation handled by LongPressReleaseListener. After
 * a successful boost the post held by the feed view model is patched in place, its superstar list
 * is resorted and a BoostChangeEvent is posted. The static countdownExecutor and the boostRunning
 * flag are shared by every bound view, so a running countdown blocks the button clicks and a
 * request in flight makes further boost calls return at once.
 */
package mobi.quarador.music.standard.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.feed.model.FeedPost;
import io.swagger.client.feed.model.FeedPostMe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.escapexAPI.EscapeXApi;
import mobi.quarador.music.escapexAPI.result.BoostResult;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.BoostChangeEvent;
import mobi.quarador.music.standard.event.CheckEvent;
import mobi.quarador.music.standard.model.FeedPostBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.util.listener.ResultCode;
import mobi.quarador.music.standard.util.listener.ResultListener;

import org.greenrobot.eventbus.EventBus;

/**
 * 發射者(boost)管理器
 */

public final class BoostManager {
    /**
     * Created lazily by getInstance with an unsynchronized null check.
     */
    private static BoostManager instance = null;
    private String TAG = "FeedBoostManager";

    /**
     * Static, so one countdown exists across all bound buttons. It is non-null while a long press
     * is counting, and that is the condition the click handlers and touch listeners test.
     */
    private static ScheduledExecutorService countdownExecutor;  //long press計時器
    /**
     * Set before a boost request and cleared in both API callbacks. A second callBoostApi or
     * callTutorialBoostAPI during a request returns without any listener event.
     */
    boolean boostRunning = false;   //boost api是否執行中
    /**
     * Written on the countdown thread and read on the UI thread and by LongPressReleaseListener,
     * hence volatile. It is reset to 1 each time a countdown starts.
     */
    volatile int boostStarCount;    //long press時累積達到的星星數量

    /**
     * Set when a confirm dialog's boost button is pressed. A later inline one-star tap on the same
     * user gets no confirmation text.
     */
    long boostUserId;           //上一次boost出去的user
    /**
     * The countdown toast on screen. Ticks reuse it by updating its text, and it is rebuilt after
     * dismissBoostToast sets it to null.
     */
    Toast boostToast;

    public static BoostManager getInstance() {
        if (instance == null) {
            instance = new BoostManager();
        }
        return instance;
    }

    /**
     *
     *
     *
     *     SuperStarView    ---------------------------------------------------
     *
     *
     */
    /**
     * Bind superstar options used in SuperStarView
     */
    public final void bindSuperstarOptions(Context context, SuperStarBean bean,
                                           View parentView, View targetView,
                                           int maxStar1x, ActionListener star1xListener,
                                           int maxStar, ActionListener starAllListener, ActionListener oneStarListener)
    {
        // A null bean or view leaves everything untouched, and no listeners are attached.
        if (bean == null || parentView == null || targetView == null) return;

        // Rebinding stops a countdown left from an earlier binding, so a stale long-press count
        // does not carry into the new one.
        stopBoostCountdown();

        final long userId = bean.userId;
        final String userName = bean.getUserName();

        new StringBuilder().append("user - id: ").append(userId).append(", name: ").append(userName)
                .append(", #1 star: ").append(maxStar1x).append(", maxStar: ").append(maxStar);

        final View firstButton = parentView.findViewById(R.id.vFirstButton);
        // A zero or negative count hides the button. The credit label is ten per star, e.g. 3
        // stars show 30.
        if (maxStar1x <= 0) firstButton.setVisibility(View.GONE);
        else {
            ((TextView) firstButton.findViewById(R.id.tvFirstButtonSuperstar)).setText(FeedUtil.formatStarCount(maxStar1x, true));
            ((TextView) firstButton.findViewById(R.id.tvFirstButtonCredit)).setText(String.valueOf(maxStar1x * 10));

            // The buy-credit hint shows only when the first-place amount exceeds maxStar, e.g.
            // maxStar1x 8 with maxStar 5.
            firstButton.findViewById(R.id.tvFirstButtonBuyCredit).setVisibility(maxStar1x > maxStar ? View.VISIBLE : View.GONE);

            firstButton.setVisibility(View.VISIBLE);

            // A null listener leaves the button visible but with no click handler.
            firstButton.setOnClickListener(star1xListener == null ? null : view ->
                    boostToFirst(star1xListener, bean, maxStar1x, context, userName, view));
        }

        final View maxButton = parentView.findViewById(R.id.vMaxButton);
        if (maxStar <= 0) {
            maxButton.setVisibility(View.GONE);
        }
        else {
            ((TextView) maxButton.findViewById(R.id.tvMaxButtonSuperstar)).setText(FeedUtil.formatStarCount(maxStar, true));
            ((TextView) maxButton.findViewById(R.id.tvMaxButtonCredit)).setText(String.valueOf(maxStar * 10));

            maxButton.setVisibility(View.VISIBLE);

            maxButton.setOnClickListener(starAllListener == null ? null : view ->
                    boostAll(starAllListener, bean, maxStar, context, userName, view));
        }

        // Null when the target is the current user or the user last confirmed; boostOne then
        // passes null and boostWithConfirm calls the API with no dialog. Otherwise the
        // boost_friend string is filled with the user name.
        final String boostFriendText =
                userId == SysApplication.userId || userId == boostUserId ? null :
                        String.format(SysApplication.getInstance().getString(R.string.boost_friend), userName);

        final View oneButton = parentView.findViewById(R.id.vOneButton);
        // The one-star buy hint shows only when maxStar is zero or less.
        oneButton.findViewById(R.id.tvOneButtonBuyCredit).setVisibility(maxStar <= 0 ? View.VISIBLE : View.GONE);

        oneButton.setOnClickListener(view -> boostOne(oneStarListener, bean, context, boostFriendText, view));

        //long press
        oneButton.setOnLongClickListener(view -> onOneButtonLongClick(context, view));
        // The long-click handler starts the countdown, and this touch listener watches for the
        // finger lifting. Returning false leaves the event to the view's own handling, which is
        // what lets the click and long-click listeners fire.
        oneButton.setOnTouchListener((view, event) -> {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // Posted on every release or cancel, plain taps included, pairing with the
                // CheckEvent(false) posted by the long click.
                org.greenrobot.eventbus.EventBus.getDefault().post(new CheckEvent(true));//long press release, tap

                // Non-null only after a long press started a countdown. A short tap skips the
                // dialog and is handled by the click listener instead.
                if (countdownExecutor != null) {
                    // Stopping the executor freezes boostStarCount at its last tick, and that
                    // count appears in the dialog text. Nulling it lets the click guards pass
                    // again.
                    countdownExecutor.shutdownNow();
                    countdownExecutor = null;

                    //           Long Press  ------------------------------------------------------------------
                    //show confirm dialog
                    DialogUtil.showOkDialog(context,
                            null, bean.userId == SysApplication.userId ?
                                    String.format(context.getString(R.string.BoostConfirmDBText),
                                            String.valueOf(boostStarCount), context.getString(R.string.CurrencySuperstar)) :
                                    String.format(context.getString(R.string.BoostFriendConfirmDBText), String.valueOf(boostStarCount),
                                            context.getString(R.string.CurrencySuperstar), bean.getUserName()),
                            context.getString(R.string.boost),
                            new LongPressReleaseListener(this, oneStarListener, bean, context));
                }
            }
            return false;
        });

        targetView.setBackgroundResource(R.color.color_super_star_bar_background);

        parentView.setVisibility(View.VISIBLE);
    }

    //SuperStarView to first
    private void boostToFirst(ActionListener listener, SuperStarBean bean,
                              final int maxStar1x, final Context context, String userName, View view) {
        // Taps are ignored while a long-press countdown runs, so two boost flows cannot overlap.
        if (countdownExecutor != null) return;

        // Stores the tap option under CreditConsume in the analytics client's instances map before
        // any dialog appears.
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume",
                new EventParams().addParam("tapOption", "boostTo1"));

        boolean enough = FeedUtil.canAffordBoost(maxStar1x);
        // The onClick event reports the affordability computed here; boostWithCreditCheck computes
        // it again to choose its path.
        listener.onEvent(BoostEvent.onClick, new EventParams().setPostId(bean.postId).setEnough(enough).setOptionName("top"));

        // Own posts and friends' posts get different confirmation texts, both showing the cost of
        // maxStar1x * 10 credits.
        String boostText = bean.userId == SysApplication.userId ?
                String.format(context.getString(R.string.boost_self_to_first), String.valueOf(maxStar1x * 10)) :
                String.format(context.getString(R.string.boost_friend_to_first), String.valueOf(maxStar1x * 10), userName);

        boostWithCreditCheck(context, bean, maxStar1x, boostText, listener);
    }

    //SuperStarView all
    private void boostAll(ActionListener listener, SuperStarBean bean,
                          final int maxStar, final Context context, String userName, View view) {
        if (countdownExecutor != null) return;

        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume",
                new EventParams().addParam("tapOption", "boostAll"));

        boolean enough = FeedUtil.canAffordBoost(maxStar);
        listener.onEvent(BoostEvent.onClick, new EventParams().setPostId(bean.postId).setEnough(enough).setOptionName("all"));

        String boostText = bean.userId == SysApplication.userId ? context.getString(R.string.boost_self_all_stars) :
                String.format(context.getString(R.string.boost_friend_all_stars), userName);

        boostWithCreditCheck(context, bean, maxStar, boostText, listener);
    }

    //SuperStarView onClick
    private void boostOne(ActionListener listener, SuperStarBean bean, final Context context, String boostFriendText, View view) {
        if (countdownExecutor != null) return;

        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume",
                new EventParams().addParam("tapOption", "holdToBoost"));

        boolean enough = FeedUtil.canAffordBoost(1);
        listener.onEvent(BoostEvent.onClick, new EventParams().setPostId(bean.postId).setEnough(enough).setOptionName("one"));

        // boostFriendText is null for the current user or the last confirmed user, so an
        // affordable single star is then boosted without confirmation.
        boostWithCreditCheck(context, bean, 1, boostFriendText, listener);
    }

    //SuperStarView onLongClick
    private boolean onOneButtonLongClick(Context context, View view) {
        // Tells subscribers a hold has begun; the touch listener posts CheckEvent(true) on
        // release.
        org.greenrobot.eventbus.EventBus.getDefault().post(new CheckEvent(false));

        startBoostCountdown(context, view);

        // Returning true consumes the long click, so no click is delivered when the finger lifts.
        return true;
    }

    /**
     * Popup form of boostToFirst, with the same guard and events, but the self-boost text is used
     * for every target.
     */
    private void boostToFirstPopup(ActionListener listener, SuperStarBean bean, final int maxStar1x, final Context context, View view) {
        if (countdownExecutor != null) return;
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume",
                new EventParams().addParam("tapOption", "boostTo1"));
        boolean enough = FeedUtil.canAffordBoost(maxStar1x);
        listener.onEvent(BoostEvent.onClick, new EventParams().setPostId(bean.postId).setEnough(enough).setOptionName("top"));
        String boostText = String.format(context.getString(R.string.boost_self_to_first), String.valueOf(maxStar1x * 10));
        boostWithCreditCheck(context, bean, maxStar1x, boostText, listener);
    }

    private void boostAllPopup(ActionListener listener, SuperStarBean bean,
                               final int maxStar, final Context context, View view) {
        // Popup form of boostAll; the self all-stars text is used whoever the target is.
        if (countdownExecutor != null) return;
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume",
                new EventParams().addParam("tapOption", "boostAll"));
        boolean enough = FeedUtil.canAffordBoost(maxStar);
        listener.onEvent(BoostEvent.onClick, new EventParams().setPostId(bean.postId).setEnough(enough).setOptionName("all"));
        String boostText = context.getString(R.string.boost_self_all_stars);
        boostWithCreditCheck(context, bean, maxStar, boostText, listener);
    }

    private void boostOnePopup(ActionListener listener, SuperStarBean bean
            , final Context context, View view) {
        if (countdownExecutor != null) return;
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume",
                new EventParams().addParam("tapOption", "holdToBoost"));
        boolean enough = FeedUtil.canAffordBoost(1);
        listener.onEvent(BoostEvent.onClick, new EventParams().setPostId(bean.postId).setEnough(enough).setOptionName("one"));
        // Null text means an affordable single star from the popup goes straight to the API with
        // no confirmation.
        boostWithCreditCheck(context, bean, 1, null, listener);
    }

    /**
     * Unlike onOneButtonLongClick, no CheckEvent is posted here.
     */
    private boolean onPopupOneLongClick(Context context, View view) {
        startBoostCountdown(context, view);
        return true;
    }

    //long press時每50ms增加星星數並以toast顯示
    private void startBoostCountdown(Context context, View view) {
        // Stops any earlier countdown and resets the count before the first tick, so a release
        // before any tick confirms 1 star.
        stopBoostCountdown();
        boostStarCount = 1;
        dismissBoostToast();

        // A new single-thread scheduler for each long press. It is discarded with shutdownNow on
        // release or rebind.
        countdownExecutor = Executors.newSingleThreadScheduledExecutor();

        // Half the application's boost speed becomes the quadratic coefficient in the count
        // formula.
        double speed = (double) SysApplication.getInstance().getBoostSpeed() / 2;

        // The first run has no initial delay; each later run starts 50 ms after the previous one
        // ends.
        countdownExecutor.scheduleWithFixedDelay(new Runnable() {
            // Elapsed hold time in milliseconds. It is owned by this runnable and advanced by 50
            // on each tick.
            private long t = 0;

            @Override
            public void run() {
                t += 50;
                double x = (double) t / 1000;
                // The count is x + speed·x² + 2 with x in seconds, truncated. With getBoostSpeed()
                // 4, speed is 2: t=50 (x=0.05) gives 2, t=1000 gives 5, and t=3000 gives 23.
                boostStarCount = (int) (x + x * x * speed + 2);
                new StringBuilder().append("boostStarCount: ").append(boostStarCount).append(", t: ").append(t);

                // Toasts are shown from the UI thread, so the display step is posted to the view
                // rather than run on the scheduler thread.
                view.post(() -> showCountdownToast(context));
            }

            private void showCountdownToast(Context context) {
                String message = String.format(context.getString(R.string.FlexibleBoostIncreaseToast), String.valueOf(boostStarCount));

                // At each 3000 ms multiple the toast is cancelled, so the code below builds and
                // shows a new one instead of updating the old one.
                if (t % 3000 == 0) {//dismiss toast
                    dismissBoostToast();
                }

                // A new toast sits at the bottom with a 100-pixel vertical offset. Otherwise only
                // its text view gets the new count.
                if (boostToast == null) {
                    boostToast = ToastUtil.makeToast(context, message, Toast.LENGTH_SHORT);
                    boostToast.setGravity(Gravity.BOTTOM, 0, 100);
                } else {
                    // If the toast's view has no child with id text, the old message stays while
                    // the toast is shown again.
                    TextView view = boostToast.getView().findViewById(R.id.text);
                    if (view != null) {
                        view.setText(message);
                    }
                }
                boostToast.show();
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels and forgets the toast, so the next countdown tick builds a new one.
     */
    final void dismissBoostToast() {
        if (boostToast != null) {
            boostToast.cancel();
            boostToast = null;
        }
    }

    /**
     * Static like the executor it stops. It does nothing when no countdown runs.
     */
    private static void stopBoostCountdown() {
        if (countdownExecutor != null) {
            countdownExecutor.shutdownNow();
            countdownExecutor = null;
        }
    }

    /**
     *
     *
     *
     *
     *     Tutorial   PreBoostApi---------------------------------------------------
     *
     *
     *
     */
    /**
     * Bind boost options used in the boost tutorial
     */
    public final void bindTutorialBoostOptions(Context context, SuperStarBean bean,
                                               View parentView, View targetView,
                                               int maxStar1x, int maxStar,
                                               ActionListener oneStarListener, boolean firstInit) {
        // As in the inline binding, a null bean or view binds nothing, and any countdown is
        // stopped first.
        if (bean == null || parentView == null || targetView == null) return;

        stopBoostCountdown();

        final long userId = bean.userId;
        final String userName = bean.getUserName();

        new StringBuilder().append("user - id: ").append(userId).append(", name: ").append(userName)
                .append(", #1 star: ").append(maxStar1x).append(", maxStar: ").append(maxStar);

        // The tutorial layout raises the button area and option area to fixed minimum heights,
        // converted from dp to pixels.
        parentView.findViewById(R.id.buttonsLayout).setMinimumHeight(SysApplication.getInstance().dpToPx(150));
        parentView.findViewById(R.id.vBoostOptionLayout).setMinimumHeight(SysApplication.getInstance().dpToPx(265));
        ((TextView) parentView.findViewById(R.id.tvBoostOptionMessage)).setText(R.string.TutorialBoostText);

        final View firstButton = parentView.findViewById(R.id.vFirstButton);
        parentView.findViewById(R.id.tvBoostTitle).setVisibility(View.VISIBLE);
        parentView.findViewById(R.id.tvBoostSubTitle).setVisibility(View.VISIBLE);

        // When shown, the first-place option is disabled and dimmed to 30% alpha, so it cannot be
        // chosen in the tutorial.
        if (maxStar1x <= 0) firstButton.setVisibility(View.GONE);
        else {
            ((TextView) firstButton.findViewById(R.id.tvFirstButtonSuperstar)).setText(FeedUtil.formatStarCount(maxStar1x, true));
            ((TextView) firstButton.findViewById(R.id.tvFirstButtonCredit)).setText(String.valueOf(maxStar1x * 10));

            firstButton.findViewById(R.id.tvFirstButtonBuyCredit).setVisibility(maxStar1x > maxStar ? View.VISIBLE : View.GONE);

            firstButton.setVisibility(View.VISIBLE);

            firstButton.setEnabled(false);
            firstButton.findViewById(R.id.ivFirstButtonSuperstar).setAlpha(.3f);
            firstButton.findViewById(R.id.tvFirstButtonSuperstar).setAlpha(.3f);
            firstButton.findViewById(R.id.tvFirstButtonMessage).setAlpha(.3f);
            firstButton.findViewById(R.id.ivFirstButtonCredit).setAlpha(.3f);
            firstButton.findViewById(R.id.tvFirstButtonCredit).setAlpha(.3f);
            firstButton.findViewById(R.id.tvFirstButtonBuyCredit).setAlpha(.3f);
        }

        // The max button is relabelled to a fixed one star for ten credits whatever maxStar is,
        // and its click opens the tutorial confirmation.
        final View maxButton = parentView.findViewById(R.id.vMaxButton);

        ((TextView) maxButton.findViewById(R.id.tvMaxButtonSuperstar)).setText("+1");
        ((TextView) maxButton.findViewById(R.id.tvMaxButtonCredit)).setText("10");
        maxButton.setVisibility(View.VISIBLE);
        maxButton.setOnClickListener(
                view -> showTutorialBoostConfirm(
                        maxButton,
                        context,
                        oneStarListener,
                        bean,
                        view
                )
        );

        // The one-star button is dimmed and disabled like the first-place one, leaving the max
        // button as the only active option.
        final View oneButton = parentView.findViewById(R.id.vOneButton);
        oneButton.findViewById(R.id.tvOneButtonBuyCredit).setVisibility(maxStar <= 0 ? View.VISIBLE : View.GONE);

        oneButton.findViewById(R.id.ivOneButtonSuperstar).setAlpha(.3f);
        oneButton.findViewById(R.id.ivOneButtonFlexible).setAlpha(.3f);
        oneButton.findViewById(R.id.tvOneButtonMessage).setAlpha(.3f);
        oneButton.findViewById(R.id.ivOneButtonCredit).setAlpha(.3f);
        oneButton.findViewById(R.id.tvOneButtonCredit).setAlpha(.3f);
        oneButton.findViewById(R.id.tvOneButtonBuyCredit).setAlpha(.3f);
        oneButton.setEnabled(false);

        targetView.setBackgroundResource(R.color.color_super_star_bar_background);

        parentView.setVisibility(View.VISIBLE);

        // On the first bind the max button starts an endless pulse, which showTutorialBoostConfirm
        // stops.
        if (firstInit) {
            animateBoostButton(maxButton);
        }
    }

    private void showTutorialBoostConfirm(View button, Context context, ActionListener oneStarListener,
                                          SuperStarBean bean, View view) {
        // Removing the listener breaks the pulse loop of animateBoostButton, and the button scales
        // back to normal size. This runs before the countdown guard, so the pulse stops even when
        // the tap is ignored.
        button.animate().setListener(null).scaleX(1f).scaleY(1f);

        if (countdownExecutor != null) return;

        DialogUtil.showTutorialDialog(
                context,
                SysApplication.getInstance().getString(R.string.TutorialBoostConfirmText),
                SysApplication.getInstance().getString(R.string.TutorialBoostConfirmActionText),
                SysApplication.getInstance().getString(R.string.BoostDBConfirm).toUpperCase(),
                SysApplication.getInstance().getResources().getColor(R.color.tutorial_main_color),
                new DialogUtil.DismissListener() {
                    @Override
                    public void onDismissed() {
                        if (oneStarListener != null) {
                            oneStarListener.onEvent(BoostEvent.onCancel, null);
                        }
                    }

                    @Override
                    public void onButtonClick() {
                        oneStarListener.onEvent(BoostEvent.onClick, new EventParams().setOptionName("all"));

                        // Records the target as last boosted before the demo call, as the normal
                        // confirm path does.
                        boostUserId = bean.userId;

                        callTutorialBoostAPI(bean, oneStarListener);
                    }
                }
        );
    }

    /*
        Boost api with demo mode
     */
    private void callTutorialBoostAPI(SuperStarBean bean, ActionListener listener) {
        new StringBuilder().append("callTutorialBoostAPI() ==> isBoostRunning: ").append(boostRunning);

        // The same reentry guard as callBoostApi; returning here sends no listener event.
        if (boostRunning) return;
        boostRunning = true;

        if (listener != null) listener.onEvent(BoostEvent.onCallApiStart, null);

        // The return value is not used; the local update and the status change follow at once.
        ApiManager.getInstance().getFeedApi().boostTutorial(bean.postId);

        applyBoostLocally(bean);

        // The flag is cleared and onStatusChanged(1) reported right away, since nothing here waits
        // for a response.
        boostRunning = false;
        if (listener != null) listener.onStatusChanged(1);
    }

    /**
     * Scales the button to 1.2 and back over 300 ms each. BoostScaleAnimatorListener restarts this
     * at the end of the shrink, so the pulse repeats until the listener is replaced.
     */
    final void animateBoostButton(View button) {
        button.animate().scaleX(1.2f).scaleY(1.2f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                button.animate().scaleX(1).scaleY(1).setDuration(300)
                        .setListener(new BoostScaleAnimatorListener(BoostManager.this, button));
            }
        });
    }

    /**
     *
     *
     *
     *
     *     Api   ---------------------------------------------------
     *
     *
     *
     */
    private void boostWithCreditCheck(Context context, SuperStarBean bean, int starCount, String boostText,
                                      ActionListener listener) {
        // Affordable boosts go to the confirm step. Otherwise a remote config flag decides between
        // a no-credit dialog and starting the purchase at once.
        boolean enough = FeedUtil.canAffordBoost(starCount);
        if (enough) {//boostWithCredit
            boostWithConfirm(context, bean, starCount, boostText, listener);
        } else {//insufficientCredit, showNoCreditDialog & boostWithInAppPurchase
            // When the flag is set, NoCreditBoostListener starts the purchase only if the user
            // presses the dialog button; dismissing reports onCancel.
            if (RemoteConfigHolder.config.misc.isShowIapConfirmDialog) {

                if (listener != null) {
                    listener.onEvent(BoostEvent.onShowNoCreditDialog, null);
                }

                DialogUtil.showSimpleDialog(context,
                        SysApplication.getInstance().getString(R.string.boost_no_stars),
                        SysApplication.getInstance().getString(R.string.boost_no_stars_button),
                        new NoCreditBoostListener(this, context, bean, starCount, boostText, listener));
            } else {//直接boostWithInAppPurchase
                purchaseCreditsAndBoost(context, bean, starCount, boostText, listener);
            }
        }
    }

    /**
     *
     *
     *
     *
     *    Call api   ---------------------------------------------------
     *
     *
     *
     */

    //有確認文字時先顯示確認dialog, 否則直接call boost api
    final void boostWithConfirm(Context context, SuperStarBean bean, int starCount, String boostText,
                                ActionListener listener) {
        // Null or empty text means no confirmation: the API is called directly and boostUserId is
        // left unchanged.
        if (TextUtils.isEmpty(boostText)) {
            callBoostApi(bean, starCount, listener);
            return;
        }

        if (listener != null) {
            listener.onEvent(BoostEvent.onShowConfirmDialog, null);
        }

        DialogUtil.showSimpleDialog(context, boostText,
                SysApplication.getInstance().getString(R.string.BoostDBConfirm), new DialogUtil.DismissListener() {
                    @Override
                    public void onDismissed() {
                        if (listener != null) {
                            listener.onEvent(BoostEvent.onCancel, null);
                        }
                    }

                    @Override
                    public void onButtonClick() {
                        // Remembering the confirmed user lets the next inline one-star tap on that
                        // user skip its dialog.
                        boostUserId = bean.userId;
                        callBoostApi(bean, starCount, listener);
                    }
                });
    }

    //購買starCount * 10 credits後boost
    final void purchaseCreditsAndBoost(Context context, SuperStarBean bean, int starCount, String boostText,
                                       ActionListener listener) {
        // Handles the result of the in-app purchase of starCount * 10 credits, e.g. 5 stars buys
        // 50.
        ResultListener resultListener = new ResultListener() {
            @Override
            public void onResult(ResultCode resultCode) {
                switch (resultCode) {
                    case onSuccess: {//購買成功
                        if (listener != null) {
                            listener.onEvent(BoostEvent.onIAPSuccess, null);
                        }
                        //然後判斷balance是否足夠
                        if (FeedUtil.canAffordBoost(starCount)) {
                            // The balance is checked again after a purchase. If it is still short,
                            // another purchase of the same amount starts, until one suffices,
                            // fails or is cancelled.
                            boostWithConfirm(context, bean, starCount, boostText, listener);
                        }
                        //else再購買一次
                        else purchaseCreditsAndBoost(context, bean, starCount, boostText, listener);
                        break;
                    }

                    case onCancel:
                        if (listener != null) {
                            listener.onEvent(BoostEvent.onCancel, null);
                        }
                        break;

                    case onFail:
                        if (listener != null) {
                            listener.onEvent(BoostEvent.onFail, null);
                        }
                        break;
                }
            }
        };

        // When getInstance returns null, no purchase starts and the listener receives no event.
        IapManager iapManager = IapManager.getInstance();
        if (iapManager != null) {
            iapManager.startPurchase(starCount * 10, resultListener);
        }
    }


    public final void callBoostApi(SuperStarBean bean, int starCount, ActionListener listener) {
        new StringBuilder().append("callBoostAPI() ==> isBoostRunning: ").append(boostRunning);

        // With no connection the flow ends as a cancel, before the running flag is touched.
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            if (listener != null) {
                listener.onEvent(BoostEvent.onCancel, null);
            }

            return;
        }

        // A call while a request is in flight is dropped without any listener event. Both
        // callbacks clear the flag.
        if (boostRunning) return;
        boostRunning = true;

        if (listener != null) {
            listener.onEvent(BoostEvent.onCallApiStart, null);
        }

        EscapeXApi.boostStar(
                bean.postId,
                starCount,
                bean.userId,
                new ApiCallback() {
                    @Override
                    public void onSuccess(Object resobj) {
                        // A result that is not a BoostResult is handed to onFailure with null,
                        // which reports a plain onFail.
                        if (resobj instanceof BoostResult) {
                            BoostResult result = (BoostResult) resobj;

                            //刷新最新credit值
                            SysApplication.getInstance().creditViewModel.setHearts(result.remainingStar);

                            //更新該user的星星數
                            bean.starCount = bean.starCount + starCount;

                            // bean.starCount already includes the new stars here, e.g. 5 plus a
                            // boost of 3 gives 8. The view model's copy of the post is patched in
                            // place, and video and live posts also log an engagement event.
                            FeedPostBean feedPostBean = SysApplication.getInstance().feedPostsViewModel.findPost(bean.postId);
                            if (feedPostBean != null) {
                                if (feedPostBean.getPostType() == FeedPost.PostTypeEnum.VIDEO
                                        || feedPostBean.getPostType() == FeedPost.PostTypeEnum.LIVE) {
                                    SysApplication.getInstance().amplitudeClient
                                            .logEvent("VideoEngagement", new EventParams().addParam("action", "boost"));
                                }

                                //增加post的superstar總數
                                feedPostBean.setSuperstarCount(feedPostBean.getSuperstarCount() + starCount);

                                //標示自己boost過的星星數
                                if (bean.userId == SysApplication.userId) {
                                    if (feedPostBean.getMe() == null) {
                                        FeedPostMe me = new FeedPostMe();
                                        me.setBoosted(starCount);
                                        feedPostBean.setMe(me);
                                    } else {
                                        feedPostBean.getMe().setBoosted(feedPostBean.getMe().getBoosted() + starCount);
                                    }
                                }

                                // An existing entry for the same user is set to the bean's new
                                // total rather than incremented. A missing entry is filled by
                                // adding the bean itself, and a post with no list gets a new one.
                                List<SuperStarBean> list = feedPostBean.getSuperStars();
                                boolean findsuperstar = false;

                                if (list != null) {
                                    for (SuperStarBean superStarBean: list) {
                                        if (superStarBean.userId == bean.userId) {
                                            superStarBean.starCount = bean.starCount;
                                            findsuperstar = true;
                                            break;
                                        }
                                    }
                                } else {//list為null時建立新list
                                    list = new ArrayList<>();
                                }

                                if (!findsuperstar) {
                                    list.add(bean);
                                }

                                // Resorted after the count change so the order takes the boost
                                // into account.
                                FeedUtil.sortSuperstars(list, false); //boost後重新排序list

                                // The bean is written into the application feed cache, keyed by
                                // post id and user id.
                                SysApplication.getInstance().putFeedCacheItem(0, feedPostBean.getPostId(),
                                        bean.userId, bean);

                                SysApplication.getInstance().feedPostsViewModel.updatePost(feedPostBean);
                            }

                            // Posted even when the post is not in the view model, carrying the
                            // user's new total.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new BoostChangeEvent(bean.postId, bean.userId, bean.starCount));

                            // Cleared before the listener is notified, so a boost started from
                            // onStatusChanged is not rejected.
                            boostRunning = false;

                            if (listener != null) {
                                listener.onStatusChanged(starCount);
                            }
                        } else {
                            onFailure(null);
                        }
                    }

                    @Override
                    public void onFailure(Object resobj) {
                        boolean isInsufficientCredit = false;

                        if (resobj instanceof BoostResult) {
                            BoostResult result = (BoostResult) resobj;

                            // Error code 32 is the only code this callback treats as insufficient
                            // credit. In that case it also refreshes the shown balance from
                            // remainingStar.
                            if (result.errorCode == 32) {
                                isInsufficientCredit = true;

                                //刷新最新credit值
                                SysApplication.getInstance().creditViewModel.setHearts(result.remainingStar);
                            }
                        }

                        boostRunning = false;

                        if (listener != null) {
                            // params stays null for any other failure. For insufficient credit it
                            // carries isNoCredit=true.
                            HashMap<String, Object> params = null;
                            if (isInsufficientCredit) {
                                params = new HashMap<>();
                                params.put("isNoCredit", Boolean.TRUE);
                            }

                            listener.onEvent(BoostEvent.onFail, params);
                        }
                    }
                }
        );
    }


    /**
     *
     *
     *
     *
     *    Local update   ---------------------------------------------------
     *
     *
     *
     */
    /*
        tutorial boost後在本地更新post的星星數, 並重新排序superstar list
     */
    static void applyBoostLocally(SuperStarBean bean) {
        // Tutorial counterpart of the success path in callBoostApi; the post's total rises by one
        // star.
        FeedPostBean postBean = SysApplication.getInstance().feedPostsViewModel.findPost(bean.postId);

        if (postBean != null) {
            postBean.setSuperstarCount(postBean.getSuperstarCount() + 1);

            if (bean.userId == SysApplication.userId) {
                // A post without a me record gets one with boosted set to 2; an existing record
                // gains 1.
                if (postBean.getMe() == null) {
                    FeedPostMe me = new FeedPostMe();
                    me.setBoosted(2);
                    postBean.setMe(me);
                } else {
                    postBean.getMe().setBoosted(postBean.getMe().getBoosted() + 1);
                }
            }

            List<SuperStarBean> list = postBean.getSuperStars();
            boolean findsuperstar = false;

            if (list != null) {
                for (SuperStarBean superStarBean: list) {
                    // The matching entry is incremented in place, whereas callBoostApi assigns the
                    // bean's total.
                    if (superStarBean.userId == bean.userId) {
                        superStarBean.starCount++;
                        findsuperstar = true;
                        break;
                    }
                }
            } else {//list為null時建立新list
                list = new ArrayList<>();
            }

            if (!findsuperstar) {
                list.add(bean);
            }

            FeedUtil.sortSuperstars(list, false);

            SysApplication.getInstance().feedPostsViewModel.updatePost(postBean);
        }

        // Posted whether or not the post was found, and the star count it carries is always 2.
        EventBus.getDefault().post(new BoostChangeEvent(bean.postId, bean.userId, 2));
    }


    /**
     *
     *
     *
     *
     *     PopUp   ---------------------------------------------------
     *
     *
     *
     */

    /**
     * Bind pop up options of the popup view
     */
    public final void bindBoostPopup(Context context, SuperStarBean bean, PopupWindow popupWindow,
                                     int maxStar1x, ActionListener maxStar1xListener,
                                     int maxStar, ActionListener maxStarListener, ActionListener oneStarListener) {
        // Nothing is bound when the popup or its content view is missing.
        if (popupWindow == null) return;

        View contentView = popupWindow.getContentView();
        if (contentView == null) return;

        stopBoostCountdown();

        //boost options
        final View firstButton = contentView.findViewById(R.id.vFirstButton);
        if (maxStar1x <= 0) firstButton.setVisibility(View.GONE);
        else {
            ((TextView) firstButton.findViewById(R.id.tvFirstButtonSuperstar)).setText(FeedUtil.formatStarCount(maxStar1x, true));
            ((TextView) firstButton.findViewById(R.id.tvFirstButtonCredit)).setText(String.valueOf(maxStar1x * 10));

            firstButton.findViewById(R.id.tvFirstButtonBuyCredit).setVisibility(maxStar1x > maxStar ? View.VISIBLE : View.GONE);

            firstButton.setVisibility(View.VISIBLE);

            // As in the inline bar, a null listener leaves the button without a click handler.
            firstButton.setOnClickListener(maxStar1xListener == null ? null : view ->
                    boostToFirstPopup(maxStar1xListener, bean, maxStar1x, context, view));
        }

        final View maxButton = contentView.findViewById(R.id.vMaxButton);
        if (maxStar <= 0) maxButton.setVisibility(View.GONE);
        else {
            ((TextView) maxButton.findViewById(R.id.tvMaxButtonSuperstar)).setText(FeedUtil.formatStarCount(maxStar, true));
            ((TextView) maxButton.findViewById(R.id.tvMaxButtonCredit)).setText(String.valueOf(maxStar * 10));

            maxButton.setVisibility(View.VISIBLE);

            maxButton.setOnClickListener(maxStarListener == null ? null : view ->
                    boostAllPopup(maxStarListener, bean, maxStar, context, view));
        }

        final View oneButton = contentView.findViewById(R.id.vOneButton);
        oneButton.findViewById(R.id.tvOneButtonBuyCredit).setVisibility(maxStar <= 0 ? View.VISIBLE : View.GONE);

        // Popup one-star taps never carry confirmation text, so an affordable tap boosts at once.
        oneButton.setOnClickListener(view -> boostOnePopup(oneStarListener, bean, context, view));

        //long press
        oneButton.setOnLongClickListener(view -> onPopupOneLongClick(context, view));

        // The same release handling as the inline bar, except that no CheckEvent is posted.
        oneButton.setOnTouchListener((view, event) -> {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (countdownExecutor != null) {
                    countdownExecutor.shutdownNow();
                    countdownExecutor = null;

                    //           Long Press  ------------------------------------------------------------------
                    //show confirm dialog
                    DialogUtil.showOkDialog(context,
                            null, bean.userId == SysApplication.userId ?
                                    String.format(context.getString(R.string.BoostConfirmDBText),
                                            String.valueOf(boostStarCount), context.getString(R.string.CurrencySuperstar)) :
                                    String.format(context.getString(R.string.BoostFriendConfirmDBText), String.valueOf(boostStarCount),
                                            context.getString(R.string.CurrencySuperstar), bean.getUserName()),
                            context.getString(R.string.boost),
                            new LongPressReleaseListener(this, oneStarListener, bean, context));
                }
            }
            // Returning false keeps click and long-click detection working.
            return false;
        });
    }


}
