/*
 * Drives the superstar boost flow for fan-feed posts. It binds the first-place, max and hold
 * buttons in an inline bar or a popup, and turns taps and long presses into a star amount. It then
 * checks credits, may ask for confirmation, buys credits through IapManager when short, and sends
 * the boost request. The result is written back into the star, its last comment and the cached
 * feed list. Shared state: a static hold timer whose presence blocks taps, a volatile star count
 * set by that timer, an in-flight flag and the last confirmed target user.
 */
package mobi.quarador.music.standard.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.milevio.EventParams;

import quarador.android.a637.R;

import io.swagger.client.fanfeed.model.FanFeedBoostResult;
import io.swagger.client.fanfeed.model.FanFeedComment;
import io.swagger.client.fanfeed.model.FanFeedCommentMeta;
import io.swagger.client.fanfeed.model.FanFeedUser;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.FanFeedBean;
import mobi.quarador.music.standard.model.SuperStarBean;
import mobi.quarador.music.standard.event.CheckEvent;
import mobi.quarador.music.standard.util.extendobject.ToastUtil;
import mobi.quarador.music.standard.util.listener.ActionListener;
import mobi.quarador.music.standard.util.listener.BoostEvent;
import mobi.quarador.music.standard.util.listener.ResultCode;
import mobi.quarador.music.standard.util.listener.ResultListener;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public final class FanFeedBoostManager {
    private static FanFeedBoostManager instance;
    String            logTag                 = "FanFeedBoostManager";
    /**
     * Target user whose friend-boost confirmation was last accepted; bindBoostButtons drops the
     * friend confirmation text for this user, so later one-star taps on them boost without asking.
     */
    long              boostTargetUserId;
    /**
     * True while a boost request is in flight; callBoostApi drops new calls until one of its
     * callbacks clears it.
     */
    boolean           boostRunning;
    /**
     * Stars chosen by the hold gesture; written on the timer thread and read on the UI thread at
     * release, hence volatile.
     */
    volatile int       boostStarCount;
    /**
     * Hold-progress toast, reused between timer ticks and cleared by dismissToast.
     */
    Toast             toast;
    /**
     * Static, so a hold started from either the bar or the popup is seen by every tap guard;
     * non-null means a long press is in progress.
     */
    private static   ScheduledExecutorService boostExecutor;

    public static FanFeedBoostManager getInstance() {
        if (instance == null) instance = new FanFeedBoostManager();
        return instance;
    }

    /**
     * Undoes the visible part of bindBoostButtons: hides the container and clears the bar
     * background with resource id 0; either view may be null.
     */
    public static void hideBoostButtons(View containerView, View barView) {
        if (containerView != null) {
            containerView.setVisibility(View.GONE);
        }
        if (barView != null) {
            barView.setBackgroundResource(0);
        }
    }

    /**
     * bind boost button which display at the bottom
     *
     * @param context            Context
     * @param currentSuperStarBean     current SuperStarBean
     * @param boostBtnContainer  container for holding boost buttons views
     * @param barView            rounded bar
     * @param buy1StarCreditNum  num of stars needed to boost to the first
     * @param buy1StarListener   ActionListener of boost to the first.
     * @param buyMaxStarCredits  max num of stars to boost with
     * @param buyMaxStarListener ActionListener of all max star.
     * @param holdBoostListener  ActionListener of long-hold boost.
     */
    public final void bindBoostButtons(final Context context, final SuperStarBean currentSuperStarBean, View boostBtnContainer, View barView,
                                       int buy1StarCreditNum, final ActionListener buy1StarListener,
                                       int buyMaxStarCredits, final ActionListener buyMaxStarListener,
                                       final ActionListener holdBoostListener) {
        // All three are dereferenced below, so binding is skipped entirely when any is missing.
        if (currentSuperStarBean == null || boostBtnContainer == null || barView == null) {
            return;
        }
        final long targetUserId = currentSuperStarBean.userId;
        final String targetUserName = currentSuperStarBean.getUserName();
        new StringBuilder("user - id: ").append(targetUserId)
                .append(", name: ").append(targetUserName).append(", #1 star: ").append(buy1StarCreditNum)
                .append(", maxStar: ").append(buyMaxStarCredits);

        // Stops any hold timer left from a previous binding so its ticks stop changing
        // boostStarCount for the new star.
        stopBoostTimer();

        //set on click listener for boost to the first.
        View buyFirstStarView = boostBtnContainer.findViewById(R.id.vFirstButton);
        // A non-positive count hides the button rather than offering a zero boost.
        if (buy1StarCreditNum <= 0) {
            buyFirstStarView.setVisibility(View.GONE);
        } else {
            TextView tvFirstBtnSuperStar = buyFirstStarView.findViewById(R.id.tvFirstButtonSuperstar);
            tvFirstBtnSuperStar.setText(FeedUtil.formatStarCount(buy1StarCreditNum, true));
            TextView tvFirstBtnCredit = buyFirstStarView.findViewById(R.id.tvFirstButtonCredit);
            // The credit label is ten times the star count, e.g. 3 stars shows 30.
            tvFirstBtnCredit.setText(String.valueOf(buy1StarCreditNum * 10));
            View vFirstBtnBuyCredit = buyFirstStarView.findViewById(R.id.tvFirstButtonBuyCredit);
            // The buy-credit badge shows only when first place needs more stars than the max
            // option offers, e.g. 12 against 8.
            vFirstBtnBuyCredit.setVisibility(buy1StarCreditNum > buyMaxStarCredits ? View.VISIBLE : View.GONE);
            buyFirstStarView.setVisibility(View.VISIBLE);
            // With no listener the click listener is cleared, so the button stays visible but
            // ignores taps.
            View.OnClickListener onFirstBtnClickListener = buy1StarListener == null ? null : view -> onFirstButtonClick(buy1StarListener, currentSuperStarBean, buy1StarCreditNum, targetUserName, context, view);
            buyFirstStarView.setOnClickListener(onFirstBtnClickListener);
        }

        //set on click listener for boost to the max.
        View buyMaxStarView = boostBtnContainer.findViewById(R.id.vMaxButton);
        if (buyMaxStarCredits <= 0) {
            buyMaxStarView.setVisibility(View.GONE);
        } else {
            TextView tvMaxBtnSuperStar = buyMaxStarView.findViewById(R.id.tvMaxButtonSuperstar);
            tvMaxBtnSuperStar.setText(FeedUtil.formatStarCount(buyMaxStarCredits, true));
            TextView tvMaxBtnCredit = buyMaxStarView.findViewById(R.id.tvMaxButtonCredit);
            tvMaxBtnCredit.setText(String.valueOf(buyMaxStarCredits * 10));
            buyMaxStarView.setVisibility(View.VISIBLE);
            View.OnClickListener onMaxBtnClickListener = buyMaxStarListener == null ? null : view -> onMaxButtonClick(buyMaxStarListener, currentSuperStarBean, buyMaxStarCredits, context, targetUserName, view);
            buyMaxStarView.setOnClickListener(onMaxBtnClickListener);
        }

        //set on click listener for hold boost to tune up star's amount.
        final String boostFriendConfirmDBText = targetUserId == SysApplication.userId || targetUserId == boostTargetUserId ?
                null : String.format(SysApplication.getInstance().getString(R.string.boost_friend), targetUserName);
        View holdBoostView = boostBtnContainer.findViewById(R.id.vOneButton);
        View vOneBtnBuyCredit = holdBoostView.findViewById(R.id.tvOneButtonBuyCredit);
        // The hold button's buy-credit badge appears only when there is no max option.
        vOneBtnBuyCredit.setVisibility(buyMaxStarCredits <= 0 ? View.VISIBLE : View.GONE);
        holdBoostView.setOnClickListener(view -> onOneButtonClick(holdBoostListener, currentSuperStarBean, context, boostFriendConfirmDBText, view));
        //long push the boost credit button
        holdBoostView.setOnLongClickListener(view -> onOneButtonLongClick(context, view));
        //listen to the touch release event.
        holdBoostView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();
                // Release or cancel ends a hold; the executor check separates a finished long
                // press from a plain tap, which never created a timer.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Posted on each release, pairing with the false CheckEvent posted when the
                    // long press starts.
                    EventBus.getDefault().post(new CheckEvent(true));
                    if (boostExecutor != null) {
                        // Stopping and clearing the timer before the dialog freezes boostStarCount
                        // and lets the tap guards accept taps again.
                        boostExecutor.shutdownNow();
                        boostExecutor = null;
                        // Self and friend boosts use different texts; the friend form also
                        // includes the target's name.
                        final String formatString = currentSuperStarBean.userId ==
                                SysApplication.userId ? String.format(context.getString(R.string.BoostConfirmDBText), String.valueOf(boostStarCount),
                                context.getString(R.string.CurrencySuperstar)) :
                                String.format(context.getString(R.string.BoostFriendConfirmDBText),
                                String.valueOf(boostStarCount), context.getString(R.string.CurrencySuperstar), currentSuperStarBean.getUserName());
                        DialogUtil.showOkDialog(context, null,
                                formatString, context.getString(R.string.boost), new BoostReleaseListener(FanFeedBoostManager.this, holdBoostListener, currentSuperStarBean, context));
                    }

                }
                // Returning false leaves the event to the view, so its own click and long-click
                // handling still run.
                return false;
            }
        });

        barView.setBackgroundResource(R.color.color_super_star_bar_background);
        boostBtnContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Handles a tap on the first-place button: records a CreditConsume entry, reports onClick with
     * affordability, builds the confirmation text and hands the amount to checkCreditsAndBoost.
     */
    private void onFirstButtonClick(final ActionListener buy1StarListener, final SuperStarBean currentSuperStarBean, int buy1StarCreditNum, String targetUserName, Context context, View view) {
        if (boostExecutor != null) return;//it means that user is pressing the boost-credit button now. We do nothing.
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume", new EventParams().addParam("tapOption", "boostTo1"));
        //analytics
        buy1StarListener.onEvent(BoostEvent.onClick, new EventParams().setPostId(currentSuperStarBean.postId)
                .setEnough(FeedUtil.canAffordBoost(buy1StarCreditNum)).setOptionName("top"));
        // The text embeds the credit cost, ten times the star count, plus the friend's name when
        // the target is not the current user.
        final String boost1DBText = currentSuperStarBean.userId ==
                SysApplication.userId ? String.format(SysApplication.getInstance().getString(R.string.boost_self_to_first), String.valueOf(buy1StarCreditNum * 10)) : String.format(SysApplication.getInstance().getString(R.string.boost_friend_to_first), String.valueOf(buy1StarCreditNum * 10), targetUserName);
        checkCreditsAndBoost(context, currentSuperStarBean, buy1StarCreditNum, boost1DBText, buy1StarListener);
    }

    private void onMaxButtonClick(final ActionListener buyMaxStarListener, final SuperStarBean currentSuperStarBean, int buyMaxStarCredits, Context context, String targetUserName, View view) {
        if (boostExecutor != null) return;//it means that user is pressing the boost-credit button now. We do nothing.
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume", new EventParams().addParam("tapOption", "boostAll"));
        //analytics
        buyMaxStarListener.onEvent(BoostEvent.onClick, new EventParams().setPostId(currentSuperStarBean.postId)
                .setEnough(FeedUtil.canAffordBoost(buyMaxStarCredits)).setOptionName("all"));
        // Unlike the first-place text, this one carries no cost figure.
        final String boostAllDBText = currentSuperStarBean.userId == SysApplication.userId ?
                context.getString(R.string.boost_self_all_stars) : String.format(context.getString(R.string.boost_friend_all_stars), targetUserName);
        checkCreditsAndBoost(context, currentSuperStarBean, buyMaxStarCredits, boostAllDBText, buyMaxStarListener);
    }

    /**
     * A tap on the hold button boosts exactly one star; its confirmation text was fixed at bind
     * time and may be null.
     */
    private void onOneButtonClick(final ActionListener holdBoostListener, final SuperStarBean currentSuperStarBean, Context context, String boostFriendConfirmDBText, View view) {
        if (boostExecutor != null) return;//it means that user is pressing the boost-credit button now. We do nothing.
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume", new EventParams().addParam("tapOption", "holdToBoost"));
        //analytics
        holdBoostListener.onEvent(BoostEvent.onClick, new EventParams().setPostId(currentSuperStarBean.postId)
                .setEnough(FeedUtil.canAffordBoost(1)).setOptionName("one"));
        checkCreditsAndBoost(context, currentSuperStarBean, 1, boostFriendConfirmDBText, holdBoostListener);
    }

    private boolean onOneButtonLongClick(Context context, View view) {
        // Marks the start of a hold; the touch handler posts the matching true event on release.
        EventBus.getDefault().post(new CheckEvent(false));
        // This event is consumed.
        // start long-hold timer to tune up star count
        startHoldBoost(context, view);
        return true;
    }

    /**
     * Routes a boost: an affordable amount goes to boostOrConfirm; otherwise a remote-config flag
     * decides whether a no-credit dialog comes before the purchase. Both paths carry the message
     * forward, so confirmation can still happen after buying.
     */
    private void checkCreditsAndBoost(Context context, final SuperStarBean currentSuperStarBean,
                                      final int amount, final String message, final ActionListener listener) {
        if (FeedUtil.canAffordBoost(amount)) {
            boostOrConfirm(context, currentSuperStarBean, amount, message, listener);
        } else {
            if (RemoteConfigHolder.config.misc.isShowIapConfirmDialog) {
                if (null != listener) {
                    listener.onEvent(BoostEvent.onShowNoCreditDialog, null);
                }
                DialogUtil.showSimpleDialog(context,
                        SysApplication.getInstance().getString(R.string.boost_no_stars),
                        SysApplication.getInstance().getString(R.string.boost_no_stars_button),
                        new BoostNoCreditListener(this, context, currentSuperStarBean, amount, message, listener));
            } else {
                purchaseCreditsThenBoost(context, currentSuperStarBean, amount, message, listener);
            }
        }
    }

    /**
     * An empty or null message boosts immediately; otherwise the API call waits for the confirm
     * button, and dismissal reports onCancel.
     */
    void boostOrConfirm(Context context, final SuperStarBean currentSuperStarBean,
                        final int amount, String message, final ActionListener listener) {
        if (TextUtils.isEmpty(message)) {
            callBoostApi(currentSuperStarBean, amount, listener);
        } else {
            if (listener != null) {
                listener.onEvent(BoostEvent.onShowConfirmDialog, null);
            }
            String boostConfirm = SysApplication.getInstance().getString(R.string.BoostDBConfirm);
            DialogUtil.showSimpleDialog(context, message, boostConfirm, new DialogUtil.DismissListener() {
                @Override
                public void onDismissed() {
                    if (listener != null) {
                        listener.onEvent(BoostEvent.onCancel, null);
                    }
                }

                @Override
                public void onButtonClick() {
                    // Remembering the confirmed user lets the next bindBoostButtons skip the
                    // friend confirmation for the same target.
                    boostTargetUserId = currentSuperStarBean.userId;
                    callBoostApi(currentSuperStarBean, amount, listener);
                }
            });
        }
    }

    /**
     * Starts a purchase of ten times the star amount. A successful purchase rechecks credits and
     * either continues into boostOrConfirm or buys again, so the loop ends only on enough credits,
     * cancel or failure. Nothing happens when IapManager has no instance.
     */
    void purchaseCreditsThenBoost(final Context context, final SuperStarBean currentSuperStarBean,
                                  final int amount, final String message, final ActionListener listener) {
        final ResultListener iapListener = new ResultListener() {
            @Override
            public void onResult(ResultCode code) {
                new StringBuilder("IAPStatus:").append(code);
                switch (code) {
                    case onSuccess:
                        if (FeedUtil.canAffordBoost(amount)) {
                            boostOrConfirm(context, currentSuperStarBean, amount, message, listener);
                        } else {
                            purchaseCreditsThenBoost(context, currentSuperStarBean, amount, message, listener);
                        }
                        break;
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
                    default:
                        break;
                }
            }
        };
        IapManager iapManager = IapManager.getInstance();
        if (null != iapManager) {
            iapManager.startPurchase(amount * 10, iapListener);
        }
    }

    /**
     * Sends the boost request. It returns with onCancel when showNoInternetIfNeeded reports false
     * and returns silently while another request runs. Otherwise it marks itself running and
     * reports onCallApiStart before the call.
     */
    public final void callBoostApi(final SuperStarBean currentSuperStarBean, final int amount, final ActionListener listener) {
        new StringBuilder("callBoostAPI() ==> isBoostRunning: ").append(boostRunning);
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            if (listener != null) {
                listener.onEvent(BoostEvent.onCancel, null);
            }
            return;
        }
        // A duplicate call while a request is pending sends no event, so its caller gets neither
        // success nor failure.
        if (boostRunning) {
            return;
        }
        boostRunning = true;
        if (listener != null) {
            listener.onEvent(BoostEvent.onCallApiStart, null);
        }
        //change boost credit num
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onSuccess(Object entity) {
                // Any other success payload is treated as a failure, though boostRunning is still
                // cleared below.
                if (entity instanceof FanFeedBoostResult) {
                    FanFeedBoostResult fanFeedBoostResult = (FanFeedBoostResult) entity;
                    SysApplication.getInstance().creditViewModel.setHearts(fanFeedBoostResult.getRemainingStar().longValue());//update self credit num
                    // The result gives the stars added, not a new total; e.g. a star at 5 with a
                    // diff of 3 becomes 8.
                    int diff = fanFeedBoostResult.getSuperStarCount();
                    final int totalStarCount = currentSuperStarBean.starCount + diff;

                    currentSuperStarBean.starCount = totalStarCount;//set stars which current user has given to the star

                    //update the last fan feed comment of this star.
                    final FanFeedComment lastFanFeedComment = currentSuperStarBean.lastFanFeedComment;
                    if (null != lastFanFeedComment) {
                        final FanFeedUser fanFeedUser = lastFanFeedComment.getUser();
                        if (null != fanFeedUser) {
                            // The comment user's count and, when that user is the current user,
                            // the meta's self count both get the new total, not the diff.
                            fanFeedUser.setSuperstarCount(totalStarCount);
                            if (fanFeedUser.getMemberAppProfileId().longValue() == SysApplication.userId) {
                                final FanFeedCommentMeta fanFeedCommentMeta = lastFanFeedComment.getMeta();
                                if (null != fanFeedCommentMeta) {
                                    fanFeedCommentMeta.setSelfSuperstarCount(totalStarCount);
                                }
                            }
                        }
                    }

                    //update list of superstars
                    FanFeedBean fanFeedBean = SysApplication.getInstance().fanFeedListViewModel.findFanFeedById(currentSuperStarBean.postId);
                    // The cached post, if present in the list model, gets the diff added to its
                    // totals; otherwise the feed list is left unchanged.
                    if (fanFeedBean != null) {
                        //update superstarcount
                        fanFeedBean.setSuperstarCount(fanFeedBean.superstarCount + diff);
                        // The post's self count rises only when the boosted star is the current
                        // user.
                        if (currentSuperStarBean.userId == SysApplication.userId) {
                            fanFeedBean.selfSuperstarCount += diff;
                        }
                        //update this star
                        List<SuperStarBean> superStarBeans = fanFeedBean.getSuperStars();//get super stars of the post
                        boolean found = false;
                        // An existing entry for the same user takes the new count; an unseen user
                        // is appended, then the list is re-sorted so the ranking reflects the new
                        // counts.
                        for (SuperStarBean bean : superStarBeans) {
                            if (bean.userId == currentSuperStarBean.userId) {//if already existing;
                                bean.starCount = currentSuperStarBean.starCount;
                                found = true;
                                break;
                            }
                        }
                        if (!found) {//else add one
                            superStarBeans.add(currentSuperStarBean);
                        }
                        FeedUtil.sortSuperstars(superStarBeans, false);//sort
                        SysApplication.getInstance().fanFeedListViewModel.updateFanFeed(fanFeedBean);
                    }
                    if (listener != null) {
                        // onStatusChanged receives the diff, not the new total.
                        listener.onStatusChanged(diff);//boost successfully
                    }
                } else {
                    if (listener != null) {
                        listener.onEvent(BoostEvent.onFail, null);
                    }
                }
                // Cleared only after all updates, so a new boost can start.
                boostRunning = false;
            }


            @Override
            public void onFailure(Object message) {
                // A credit shortfall is known only from a FanFeedBoostResult with a positive
                // lackStar; the balance is then refreshed from its remaining count.
                boolean isNoCredit = false;
                if (message instanceof FanFeedBoostResult) {
                    FanFeedBoostResult fanFeedBoostResult = (FanFeedBoostResult) message;
                    if (fanFeedBoostResult.getLackStar().intValue() > 0) {
                        SysApplication.getInstance().creditViewModel.setHearts(fanFeedBoostResult.getRemainingStar().longValue());//update self credit num
                        isNoCredit = true;
                    }
                }

                // The payload's text is parsed as JSON; -1 stays when parsing fails, and optInt
                // yields 0 when the key is absent, both leading to the generic toast.
                int errorCode = -1;
                if (message != null) {
                    try {
                        JSONObject json = new JSONObject(String.valueOf(message));
                        errorCode = json.optInt("error");
                    } catch (Exception e) {
                        Log.e(logTag, "callBoostAPI json parser: ", e);
                    }
                }
                // Only error 140001 shows the post-not-exist toast; every other code shows the
                // generic failure toast.
                if (errorCode != 140001) {
                    ToastUtil.makeToastFromResource(SysApplication.getInstance(), R.string.BoostFailToast, Toast.LENGTH_SHORT).show();
                } else {
                    ToastUtil.makeToastFromResource(SysApplication.getInstance(), R.string.post_not_exist, Toast.LENGTH_SHORT).show();
                }

                // Cleared before notifying, so a listener can start a new boost from its onFail
                // handler.
                boostRunning = false;
                if (listener != null) {
                    // The shortfall travels as an isNoCredit entry in an extension map, letting
                    // listeners tell it apart from other failures.
                    if (isNoCredit) {
                        HashMap<String, Object> extension = new HashMap<>();
                        extension.put("isNoCredit", Boolean.TRUE);
                        listener.onEvent(BoostEvent.onFail, extension);
                    } else {
                        listener.onEvent(BoostEvent.onFail, null);
                    }
                }
            }
        };
        // The request carries post id, target user id and star amount; the outcome arrives through
        // the callback above.
        ApiManager.getInstance().boostWithStars(currentSuperStarBean.postId, currentSuperStarBean.userId, amount, apiCallback);
    }

    /**
     * Popup form of bindBoostButtons with the same buttons and hold timer. It uses self-style
     * texts only and never confirms a one-star tap. It posts no CheckEvents and leaves any
     * container or bar view unchanged.
     */
    public final void bindPopupButtons(final Context context, final SuperStarBean currentSuperStarBean, PopupWindow boostPopupWindow,
                                 int buyFirstStarCredits, final ActionListener buy1StarListener,
                                 int buyMaxStarCredits, final ActionListener buyMaxStarListener,
                                 final ActionListener holdBoostListener) {
        if (boostPopupWindow == null) return;
        View view = boostPopupWindow.getContentView();
        if (view == null) return;
        // Same reset as the inline binding, so a previous hold stops before rebinding.
        stopBoostTimer();
        //set on click listener for boost to the first.
        View buyFirstStarView = view.findViewById(R.id.vFirstButton);
        if (buyFirstStarCredits <= 0) {
            buyFirstStarView.setVisibility(View.GONE);
        } else {
            TextView tvFirstBtnSuperStar = buyFirstStarView.findViewById(R.id.tvFirstButtonSuperstar);
            tvFirstBtnSuperStar.setText(FeedUtil.formatStarCount(buyFirstStarCredits, true));
            TextView tvFirstBtnCredit = buyFirstStarView.findViewById(R.id.tvFirstButtonCredit);
            tvFirstBtnCredit.setText(String.valueOf(buyFirstStarCredits * 10));
            View vFirstBtnBuyCredit = buyFirstStarView.findViewById(R.id.tvFirstButtonBuyCredit);
            vFirstBtnBuyCredit.setVisibility(buyFirstStarCredits > buyMaxStarCredits ? View.VISIBLE : View.GONE);
            buyFirstStarView.setVisibility(View.VISIBLE);
            View.OnClickListener onFirstBtnClickListener = buy1StarListener == null ? null : view1 -> onPopupFirstButtonClick(buy1StarListener, currentSuperStarBean, buyFirstStarCredits, context, view1);
            buyFirstStarView.setOnClickListener(onFirstBtnClickListener);
        }

        //set on click listener for boost all stars
        View buyMaxStarView = view.findViewById(R.id.vMaxButton);
        if (buyMaxStarCredits <= 0) {
            buyMaxStarView.setVisibility(View.GONE);
        } else {
            TextView tvMaxBtnSuperStar = buyMaxStarView.findViewById(R.id.tvMaxButtonSuperstar);
            tvMaxBtnSuperStar.setText(FeedUtil.formatStarCount(buyMaxStarCredits, true));
            TextView tvMaxBtnCredit = buyMaxStarView.findViewById(R.id.tvMaxButtonCredit);
            tvMaxBtnCredit.setText(String.valueOf(buyMaxStarCredits * 10));
            buyMaxStarView.setVisibility(View.VISIBLE);
            View.OnClickListener onMaxBtnClickListener = buyMaxStarListener == null ? null : view12 -> onPopupMaxButtonClick(buyMaxStarListener, currentSuperStarBean, buyMaxStarCredits, context, view12);
            buyMaxStarView.setOnClickListener(onMaxBtnClickListener);
        }

        View holdBoostView = view.findViewById(R.id.vOneButton);
        View vOneBtnBuyCredit = holdBoostView.findViewById(R.id.tvOneButtonBuyCredit);
        vOneBtnBuyCredit.setVisibility(buyMaxStarCredits <= 0 ? View.VISIBLE : View.GONE);
        // This tap handler takes no message, so a one-star popup boost never asks for
        // confirmation.
        holdBoostView.setOnClickListener(view13 -> onPopupOneButtonClick(holdBoostListener, currentSuperStarBean, context, view13));
        //long push the boost credit button
        holdBoostView.setOnLongClickListener(view14 -> onPopupOneButtonLongClick(context, view14));
        //listen to the touch release event.
        holdBoostView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // Same release handling as the inline bar, without the CheckEvent post.
                    if (boostExecutor != null) {
                        boostExecutor.shutdownNow();
                        boostExecutor = null;
                        String formatString = currentSuperStarBean.userId ==
                                SysApplication.userId ? String.format(context.getString(R.string.BoostConfirmDBText), String.valueOf(boostStarCount), context.getString(R.string.CurrencySuperstar)) :
                                String.format(context.getString(R.string.BoostFriendConfirmDBText),
                                        String.valueOf(boostStarCount), context.getString(R.string.CurrencySuperstar), currentSuperStarBean.getUserName());
                        DialogUtil.showOkDialog(context, null,
                                formatString, context.getString(R.string.boost), new BoostReleaseListener(FanFeedBoostManager.this, holdBoostListener, currentSuperStarBean, context));
                    }
                }
                return false;
            }
        });
    }

    /**
     * Uses the self text whatever the target, with the credit cost at ten times the star count.
     */
    private void onPopupFirstButtonClick(final ActionListener buy1StarListener, final SuperStarBean currentSuperStarBean, int buyFirstStarCredits, Context context, View view) {
        if (boostExecutor != null) return;//it means that user is pressing the boost-credit button now. We do nothing.
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume", new EventParams().addParam("tapOption", "boostTo1"));
        //analytics
        buy1StarListener.onEvent(BoostEvent.onClick, new EventParams().setPostId(currentSuperStarBean.postId)
                .setEnough(FeedUtil.canAffordBoost(buyFirstStarCredits)).setOptionName("top"));
        final String boost1DBText = String.format(context.getString(R.string.boost_self_to_first), String.valueOf(buyFirstStarCredits * 10));
        checkCreditsAndBoost(context, currentSuperStarBean, buyFirstStarCredits, boost1DBText, buy1StarListener);
    }

    private void onPopupMaxButtonClick(final ActionListener buyMaxStarListener, final SuperStarBean currentSuperStarBean, int buyMaxStarCredits, Context context, View view1) {
        if (boostExecutor != null) return;//it means that user is pressing the boost-credit button now. We do nothing.
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume", new EventParams().addParam("tapOption", "boostAll"));
        //analytics
        buyMaxStarListener.onEvent(BoostEvent.onClick, new EventParams().setPostId(currentSuperStarBean.postId)
                .setEnough(FeedUtil.canAffordBoost(buyMaxStarCredits)).setOptionName("all"));
        final String boostAllDBText = context.getString(R.string.boost_self_all_stars);
        checkCreditsAndBoost(context, currentSuperStarBean, buyMaxStarCredits, boostAllDBText, buyMaxStarListener);
    }

    private void onPopupOneButtonClick(final ActionListener holdBoostListener, final SuperStarBean currentSuperStarBean, Context context, View view) {
        if (boostExecutor != null) return;//it means that user is pressing the boost-credit button now. We do nothing.
        SysApplication.getInstance().amplitudeClient.instances.put("CreditConsume", new EventParams().addParam("tapOption", "holdToBoost"));
        //analytics
        holdBoostListener.onEvent(BoostEvent.onClick, new EventParams().setPostId(currentSuperStarBean.postId)
                .setEnough(FeedUtil.canAffordBoost(1)).setOptionName("one"));
        // A null message makes boostOrConfirm call the API without a dialog.
        checkCreditsAndBoost(context, currentSuperStarBean, 1, null, holdBoostListener);
    }

    /**
     * Unlike the inline version, posts no CheckEvent before starting the timer.
     */
    private boolean onPopupOneButtonLongClick(Context context, View vButtonView) {
        startHoldBoost(context, vButtonView);
        return true;
    }

    /**
     * Resets the count to 1 and starts a single-thread timer that ticks every 50 ms from now. Each
     * tick raises boostStarCount with hold time and shows it in a toast until the release handler
     * shuts the timer down.
     */
    private void startHoldBoost(final Context context, final View itemView) {
        stopBoostTimer();
        //start long-hold timer to tune up star count
        boostStarCount = 1;
        dismissToast();
        boostExecutor = Executors.newSingleThreadScheduledExecutor();
        SysApplication.getInstance();
        // The growth coefficient is half the boost speed, e.g. a speed of 2 gives 1.
        double coefficient = SysApplication.getBoostSpeed() / 2.0d;
        boostExecutor.scheduleWithFixedDelay(new Runnable() {
            // Elapsed hold time in ms, kept by the timer thread.
            long t = 0;

            @Override
            public void run() {
                t += 50;//ms
                double seconds = t / 1000.0;
                // Count is seconds + coefficient × seconds² + 2, truncated; with coefficient 1,
                // t=50 gives 2, t=1000 gives 4 and t=2000 gives 8.
                boostStarCount = (int) (seconds + seconds * seconds * coefficient + 2.0);
                new StringBuilder("boostStarCount: ").append(boostStarCount)
                        .append(", t: ").append(t);
                // Toasts belong on the UI thread, so the update is posted to the held view.
                itemView.post(() -> showBoostToast(context));
            }

            private void showBoostToast(final Context context) {
                String boostText = String.format(context.getString(R.string.FlexibleBoostIncreaseToast), String.valueOf(boostStarCount));
                //every 3s, create a new toast. So that we can display Boost ToastUtil continues all time before release long press.
                if (t % 3000 == 0) {
                    dismissToast();
                }
                // A first tick, or the first after a 3 s reset, creates the toast at the bottom,
                // 100 px up.
                if (toast == null) {//create new toast
                    toast = ToastUtil.makeToast(context, boostText, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 100);
                } else {//reuse old toast
                    // Reuse updates only the view with id text; if it is missing, the old text
                    // stays.
                    TextView view = (TextView) toast.getView().findViewById(R.id.text);
                    if (view != null) {
                        view.setText(boostText);
                    }
                }
                toast.show();
            }
        }, 0, 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels and drops the hold toast so the next show creates a fresh one.
     */
    final void dismissToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * stop timer for long-hold boost operation
     */
    private static void stopBoostTimer() {
        // shutdownNow interrupts a running tick, and clearing the field reopens the tap guards.
        if (boostExecutor != null) {
            boostExecutor.shutdownNow();
            boostExecutor = null;
        }
    }
}
