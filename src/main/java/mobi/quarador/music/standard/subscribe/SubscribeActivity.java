/*
 * Shows a subscription offer screen whose title and text depend on an integer page extra, fills
 * its price and free-trial labels from the promotion held by the application, and starts a
 * purchase when the subscribe label is tapped. A BillingHelper created in onCreate loads the
 * promotion and reports back through billingListener. If the user taps before the promotion has
 * arrived, purchaseRequested makes the listener replay the tap once it loads. A purchase first
 * creates a server bill through ApiManager using the promotion's ids and USD price. After
 * verification the activity marks the user as subscribed, logs tracking events and refreshes the
 * profile, and SubscriptionRefreshCallback finishes the screen. The single progress dialog is
 * shared state, closed by the cancel, error and refresh paths and in onDestroy.
 */
package mobi.quarador.music.standard.subscribe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.milevio.EventParams;
import com.milevio.UserProfile;
import com.talmetec.tracking.FacebookTracker;
import com.talmetec.tracking.TrackingCenter;
import com.android.billingclient.api.Purchase;

import quarador.android.a637.R;

import io.swagger.client.billing.model.BillingCreateBillPaymentMethod;
import io.swagger.client.billing.model.BillingCreateBillProduct;
import io.swagger.client.billing.model.BillingCreateBillRequest;
import io.swagger.client.billing.model.BillingProductPrice;

import java.math.BigDecimal;
import java.util.List;

import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.config.RemoteConfigHolder;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.event.Action;
import mobi.quarador.music.standard.event.SignalEvent;
import mobi.quarador.music.standard.model.PurchaseBean;
import mobi.quarador.music.standard.officialApp.OfficialImages;
import mobi.quarador.music.standard.util.BillingHelper;
import mobi.quarador.music.standard.util.SubscriptionBillCallback;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.IapManager;
import mobi.quarador.music.standard.util.ThemeColorUtil;
import mobi.quarador.music.standard.util.TouchAreaUtils;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.Period;

public class SubscribeActivity extends Activity {

    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.tvContent)
    TextView tvContent;
    @BindView(R.id.tvSubscribe)
    TextView tvSubscribe;
    @BindView(R.id.tvLater)
    TextView tvLater;
    private final String tag = getClass().getSimpleName();
    private BillingHelper billingHelper;
    private ProgressDialog progressDialog;
    /**
     * Set when a purchase is requested before any promotion is loaded, so onItemLoaded knows to
     * replay the tap; it is cleared right after that replay.
     */
    private boolean purchaseRequested;

    /**
     * Copied from the INTENT_EXTRA_PAGE extra. Pages 1 and 2 add a tracking event on subscribe,
     * and page 1 turns the close button into the remind-later dialog.
     */
    private int page = 0;
    /**
     * Number of posts left, taken from INTENT_EXTRA_REMAIN_QUOTA. It is sent as "postleft" in
     * tracking and chooses the singular or plural reminder text.
     */
    private int remainQuota;
    private BillingHelper.BillingListener billingListener = new BillingHelper.BillingListener() {

        @Override
        public final void onItemsLoaded(List<PurchaseBean> list) {
            Log.d(tag, "[SubscribeActivity] billingUpdatesListener - onGetListFinished - list: " + list);
        }

        @Override
        public final void onItemLoaded(PurchaseBean purchaseBean) {
            Log.d(tag, "[SubscribeActivity] billingUpdatesListener - onSubscriptionGetListFinished - sku: " + purchaseBean.productName);
            // Stored app-wide because refreshPrice and purchaseSubscriptionItem both read the
            // promotion from SysApplication rather than from this callback.
            SysApplication.getInstance().currentPromotion = purchaseBean;
            refreshPrice();
            // The progress dialog is dismissed before the replayed click because
            // purchaseSubscriptionItem only builds a new dialog when the field is null. The
            // promotion is now set, so the replay goes on to bill creation instead of setting the
            // flag again.
            if (purchaseRequested) {
                dismissProgress();
                tvSubscribe.performClick();
                purchaseRequested = false;
            }
        }

        @Override
        public final void onBillCreated() {
        }

        @Override
        public final void onPurchaseStarted() {
        }

        @Override
        public final void onPurchaseVerified(boolean isTest, Purchase subscription) {
            Log.d(tag, "[SubscribeActivity] billingUpdatesListener - onPurchaseFinished - isTest: " + isTest + ", purchase: " + subscription);
            SysApplication.getInstance().setSubscriptionStatus(1);
            TrackingCenter.getAmplitudeTracker().trackEvent("SubsButtonTap", new EventParams().put("status", "subscribe"));
            TrackingCenter.getAppsFlyerTracker().trackEvent("SubsButtonTapSubscribe");
            TrackingCenter.getFacebookTracker();
            FacebookTracker.facebookLogger.logEvent("SubsButtonTapSubscribe");
            UserProfile.getInstance().subscriber = true;
            SysApplication.getInstance().amplitudeClient.syncUserProperties();
            // The refresh callback closes the progress dialog and finishes this activity on
            // success, or shows an error dialog on failure.
            ApiManager.getInstance().getUserProfile(new SubscriptionRefreshCallback(SubscribeActivity.this));
            // Only when the remote flag is on does playback move to the next song and a
            // notifyDataSetChanged signal get posted on the event bus.
            if (RemoteConfigHolder.config.subscription.enableMusicTabForSubscriptionListen) {
                SysApplication.switchToNextSong();
                EventBus.getDefault().post(new SignalEvent(Action.notifyDataSetChanged));
            }
        }

        @Override
        public final void onPurchaseCancelled() {
            dismissProgress();
            TrackingCenter.getAmplitudeTracker().trackEvent("SubsButtonTap", new EventParams().put("status", "cancel"));
            TrackingCenter.getAppsFlyerTracker().trackEvent("SubsButtonTapCancel");
            TrackingCenter.getFacebookTracker();
            FacebookTracker.facebookLogger.logEvent("SubsButtonTapCancel");
        }

        @Override
        public final void onError(BillingHelper.PurchaseError error, String errMsg) {
            dismissProgress();
            // A failed item-list load only closes the progress dialog without telling the user.
            // Bill, purchase and verification failures show errMsg, and any other error is
            // ignored.
            switch (error) {
                case FAIL_SUBSCRIPTION_GET_LIST:
                    return;
                case FAIL_SUBSCRIPTION_CREATE_BILL:
                case FAIL_PURCHASE:
                case FAIL_VERIFY_BILL:
                    showErrorDialog(errMsg);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Click target for the error dialog's OK label; it closes only that dialog.
     */
    private static void dismissDialog(AlertDialog alertDialog, View view) {
        alertDialog.dismiss();
    }

    /**
     * Builds both labels from currentPromotion. An initialDuration of "P3M" gives 3 months, so the
     * months string gets the price and "3". "P1M" or "P1Y" (0 months) use the plain pricing
     * string. An empty or unparsable duration leaves the raw localPrice. A freeTrialPeriod of
     * "P1W3D" gives 1*7+3 = 10 days for subscribe_free_trial, while "P1M" counts 0 days and keeps
     * the no-free-trial text.
     */
    private void refreshPrice() {
        TextView tvPrice = findViewById(R.id.tvPrice);
        String currentPrice = "";
        // A layout without tvPrice returns here, so the subscribe label keeps whatever text it
        // had.
        if (tvPrice == null) {
            return;
        }
        Period freeTrialPeriod = null;
        String freeTrailNow = getString(R.string.SubscribeNoFreeTrailNow);
        PurchaseBean purchaseBean = SysApplication.getInstance().currentPromotion;
        Log.d(tag, "refreshPrice: " + purchaseBean);
        if (purchaseBean != null) {
            try {
                if (!TextUtils.isEmpty(purchaseBean.initialDuration)) {
                    freeTrialPeriod = Period.parse(purchaseBean.initialDuration);
                }
            } catch (Exception e) {
                Log.e(tag, "refreshPrice - ex: " + e);
            }
            currentPrice = purchaseBean.localPrice;
            if (freeTrialPeriod != null) {
                int month = freeTrialPeriod.getMonths();
                Log.d(tag, "refreshPrice - month: " + month + ", localPrice: " + currentPrice);
                if (month > 1) {
                    if (SysApplication.getInstance().isRtl()) {
                        // Keep the price's own direction inside right-to-left text
                        currentPrice = "\u2066" + currentPrice + "\u2069";
                    }
                    currentPrice = String.format(getString(R.string.subscribe_pricing_months), currentPrice, String.valueOf(month));
                } else {
                    currentPrice = String.format(getString(R.string.subscribe_pricing), currentPrice);
                }
            }
            String freeTrialPeriod2 = purchaseBean.freeTrialPeriod;
            try {
                if (!TextUtils.isEmpty(freeTrialPeriod2)) {
                    Period freeTrialPeriodTime = Period.parse(freeTrialPeriod2);
                    // Only the weeks and days fields are counted; months or years in the trial
                    // period add nothing.
                    int totalDuration = freeTrialPeriodTime.getWeeks() * 7 + freeTrialPeriodTime.getDays();
                    if (totalDuration > 0) {
                        freeTrailNow = String.format(getString(R.string.subscribe_free_trial), String.valueOf(totalDuration));
                    }
                }
            } catch (Exception e2) {
                Log.e(tag, "refreshPrice - e: " + e2);
            }
        }
        // With no promotion loaded, the price is empty and the button shows the no-free-trial
        // text.
        tvPrice.setText(currentPrice);
        tvSubscribe.setText(freeTrailNow);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe_activity);
        ButterKnife.bind(this);
        OfficialImages.Loader.showSubscriptionBackground(this, findViewById(R.id.ivBackground));
        // Uses whatever promotion is already cached; onItemLoaded calls refreshPrice again once
        // billing has loaded one.
        refreshPrice();
        tvSubscribe.setTextColor(ThemeColorUtil.getContrastColor());
        tvSubscribe.setOnClickListener((view) -> onSubscribeClick(view));
        Intent intent = getIntent();
        // Pages 1 and 2 share the fan-feed text and differ only in whether Later is visible. Page
        // 3 and every other value use the landing title. The default case replaces the content
        // only when the remote flag is on, otherwise the layout's text stays.
        switch (intent != null ? intent.getIntExtra("INTENT_EXTRA_PAGE", 0) : 0) {
            case 1:
                tvTitle.setText(Html.fromHtml(String.format(getResources().getString(R.string.SuperfanFanFeedPromoteTitle), OfficialImages.Loader.getArtistName(this))));
                tvContent.setText(String.format(getString(R.string.SuperfanFanFeedPromoteText),
                        getString(R.string.FanFeed), getString(R.string.CurrencyBasic)));
                tvLater.setVisibility(View.VISIBLE);
                break;
            case 2:
                tvTitle.setText(Html.fromHtml(String.format(getResources().getString(R.string.SuperfanFanFeedPromoteTitle), OfficialImages.Loader.getArtistName(this))));
                tvContent.setText(String.format(getString(R.string.SuperfanFanFeedPromoteText),
                        getString(R.string.FanFeed), getString(R.string.CurrencyBasic)));
                tvLater.setVisibility(View.INVISIBLE);
                break;
            case 3:
                tvTitle.setText(Html.fromHtml(getString(R.string.subscribe_landing_title, new Object[]{"<br/><b>" + OfficialImages.Loader.getArtistName(this) + "</b><br/>"})));
                tvContent.setText(R.string.SubscribeDescriptionUnlockMusic);
                tvLater.setVisibility(View.INVISIBLE);
                break;
            default:
                tvTitle.setText(Html.fromHtml(getString(R.string.subscribe_landing_title, new Object[]{"<br/><b>" + OfficialImages.Loader.getArtistName(this) + "</b><br/>"})));
                if (RemoteConfigHolder.config.subscription.enableMusicTabForSubscriptionListen) {
                    tvContent.setText(R.string.SubscribeDescriptionUnlockMusicGen);
                }
                tvLater.setVisibility(View.INVISIBLE);
                break;
        }
        // The extras are read into fields and then removed, so a later read of getIntent() sees
        // the defaults of 0.
        if (intent != null) {
            page = intent.getIntExtra("INTENT_EXTRA_PAGE", 0);
            remainQuota = intent.getIntExtra("INTENT_EXTRA_REMAIN_QUOTA", 0);
            intent.removeExtra("INTENT_EXTRA_PAGE");
            intent.removeExtra("INTENT_EXTRA_REMAIN_QUOTA");
        }
        // The shared IapManager connection is closed before this screen opens its own
        // BillingHelper with billingListener.
        IapManager.getInstance().disconnect();
        billingHelper = new BillingHelper(SubscribeActivity.this, billingListener);
        billingHelper.loadItems(false);
    }

    private void onSubscribeClick(View view) {
        if (page == 1 || page == 2) {
            SysApplication.getInstance().amplitudeClient.trackEvent("FanSubConfirmTap", new EventParams().put("postleft", remainQuota));
        }
        purchaseSubscriptionItem();
    }

    @Override
    protected void onDestroy() {
        // Disconnecting and nulling the helper stops further billing callbacks to this activity.
        // Then the progress dialog is closed before the window goes away.
        if (billingHelper != null) {
            billingHelper.disconnect();
            billingHelper = null;
        }
        dismissProgress();
        super.onDestroy();
    }

    final void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Nothing happens when showNoInternetIfNeeded returns false. The progress dialog is created
     * only if none is open and the activity is not finishing, so repeated taps reuse one dialog.
     */
    private void purchaseSubscriptionItem() {
        if (!SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            return;
        }
        if (progressDialog == null && !isFinishing()) {
            progressDialog = new ProgressDialog(SubscribeActivity.this);
            progressDialog.setMessage(getString(R.string.iap_connecting));
            progressDialog.setCancelable(false);
            DialogUtil.showDialogSafely(progressDialog);
        }
        PurchaseBean currentPromotion = SysApplication.getInstance().currentPromotion;
        // Without a promotion, the items are reloaded and the purchase is deferred. The dialog
        // stays up until onItemLoaded replays the tap or onError closes it.
        if (currentPromotion == null) {
            purchaseRequested = true;
            billingHelper.loadItems(false);
            return;
        }
        long productId = currentPromotion.productId;
        long methodId = currentPromotion.methodId;
        BigDecimal priceUsd = currentPromotion.getPriceUsdValue();
        Log.d(tag, "purchaseSubscriptionItem - productId: " + productId + ", methodId: " + methodId + ", priceUSD: " + priceUsd);
        // The bill names the promotion's product and payment method and always states the price in
        // USD; SubscriptionBillCallback gets the helper and the promotion to carry on once the
        // bill exists.
        BillingCreateBillRequest request = new BillingCreateBillRequest();
        request.product(new BillingCreateBillProduct().productId(productId))
                .paymentMethod(new BillingCreateBillPaymentMethod().methodId(methodId))
                .billPrice(new BillingProductPrice().price(priceUsd).currencyCode("USD"));
        ApiManager.getInstance().createBill(request, new SubscriptionBillCallback(billingHelper, currentPromotion));
    }

    @Override
    protected void onResume() {
        // Logs a subscription page view on every resume, tagged with the tracking user id.
        SysApplication.getInstance().amplitudeClient.trackEvent("SubsPV", new EventParams().put("Channel", TrackingCenter.userId));
        super.onResume();
    }

    @OnClick(R.id.btnClose)
    public void clickClose(View v) {
        // On page 1 closing asks through the reminder dialog; every other page simply goes back.
        if (page == 1) {
            showRemindLaterDialog();
        } else {
            onBackPressed();
        }
    }

    @OnClick(R.id.tvLater)
    public void clickLater(View v) {
        showRemindLaterDialog();
    }

    private void showRemindLaterDialog() {
        String remindMsg;
        // A quota of 2 or more uses the plural string; 0 or 1 use the singular one.
        if (remainQuota > 1) {
            remindMsg = String.format(getResources().getString(R.string.SuperfanNFreePostAlertMul), String.valueOf(remainQuota));
        } else {
            remindMsg = String.format(getResources().getString(R.string.SuperfanNFreePostAlert), String.valueOf(remainQuota));
        }
        // The left button records "later" and finishes with RESULT_OK; the right one records
        // "subscribe" and starts the same purchase as the subscribe label.
        DialogUtil.showTwoButtonDialogDefault(SubscribeActivity.this, "", remindMsg, getResources().getString(R.string.SuperfanFanFeedRemindMeLater), getResources().getString(R.string.upload_dialog_button_yes), new DialogUtil.TwoButtonListener() {
            @Override
            public void onLeftClick() {
                SysApplication.getInstance().amplitudeClient.trackEvent("FanSubReminderItemTap", new EventParams().put("action", "later"));
                setResult(RESULT_OK);
                SubscribeActivity.this.finish();
            }

            @Override
            public void onRightClick() {
                SysApplication.getInstance().amplitudeClient.trackEvent("FanSubReminderItemTap", new EventParams().put("action", "subscribe"));
                purchaseSubscriptionItem();
            }
        });
    }

    void showErrorDialog(String errMsg) {
        // Skipped while finishing, because a dialog cannot be shown on a closing window.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View inflate = LayoutInflater.from(this).inflate(R.layout.common_comfirm_dialog, null);
            builder.setView(inflate);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            TextView tvTitle = (TextView) inflate.findViewById(R.id.tvTitle);
            TextView tvMessage = (TextView) inflate.findViewById(R.id.tvMessage);
            tvTitle.setText(R.string.subscribe_dialog_title);
            tvMessage.setText(errMsg);
            TextView tvOk = (TextView) inflate.findViewById(R.id.tvOk);
            // Enlarges the OK label's tap area by the given dp values, so the small label is
            // easier to hit.
            TouchAreaUtils.expandTouchAreaDp(tvOk, 50, 20, 20, 20, this);
            tvOk.setOnClickListener((view) -> dismissDialog(dialog, view));
            DialogUtil.showDialogSafely(dialog);
        }
    }
}
