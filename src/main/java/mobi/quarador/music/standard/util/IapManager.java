/*
 * Buys hearts through in-app billing. A caller passes a target amount and a ResultListener to
 * startPurchase. The first call builds a BillingHelper on the current activity and loads the
 * product list. When the list arrives, onItemsLoaded stores it and calls startPurchase again,
 * which now picks a pack from the gap between the target and the current hearts. Billing callbacks
 * then report cancel, failure, or success to that same listener. products, listener, targetAmount
 * and listFetched carry state between the two passes, and disconnect drops the helper so the next
 * call reloads the list.
 */
package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.android.billingclient.api.Purchase;
import com.milevio.EventParams;
import com.talmetec.tracking.Analytics;
import com.talmetec.tracking.TrackingCenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.quarador.music.escapexAPI.callback.BoostListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.PurchaseBean;
import mobi.quarador.music.standard.util.listener.ResultCode;
import mobi.quarador.music.standard.util.listener.ResultListener;

public final class IapManager {
  private static IapManager instance;

  public static IapManager getInstance() {
    if (instance == null) {
      instance = new IapManager();
    }
    return instance;
  }

  private BillingHelper billing;

  /**
   * Replaced in full on each onItemsLoaded; list positions are what purchaseAt indexes into.
   */
  List<PurchaseBean> products = new ArrayList<>();
  ResultListener listener;
  int targetAmount;
  /**
   * Set once a list has arrived, so an empty products list can mean either "still loading" or
   * "loaded but empty".
   */
  boolean listFetched;

  private BillingHelper.BillingListener billingListener = new BillingHelper.BillingListener() {
    @Override
    public void onItemsLoaded(List<PurchaseBean> list) {
      new StringBuilder("[IAPManager] billingUpdatesListener - onGetListFinished - list: ").append(list);
      products.clear();
      products.addAll(list);
      listFetched = true;
      // Second pass: billing is no longer null, so startPurchase takes the selection branch with
      // the stored amount and listener.
      startPurchase(targetAmount, listener);
    }

    @Override
    public void onItemLoaded(PurchaseBean bean) {
      new StringBuilder("[IAPManager] billingUpdatesListener - onSubscriptionGetListFinished - sku: ").append(bean.productName);
    }

    @Override
    public void onPurchaseCancelled() {
      notifyCancel();
    }

    @Override
    public void onPurchaseVerified(boolean isTest, Purchase purchase) {
      new StringBuilder("[IAPManager] billingUpdatesListener - onPurchaseFinished - isTest: ").append(isTest)
          .append(", purchase: ")
          .append(purchase);

      // Order id and signature fall back to empty strings when purchase is null, before the
      // success event is logged.
      SysApplication.getInstance().amplitudeClient.instances.get("IAP")
          .addParam("OrderID", purchase != null ? purchase.getOrderId() : "");

      SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP")
          .addParam("receipt", purchase)
          .addParam("signature", purchase != null ? purchase.getOriginalJson() : "");

      String productId = purchase != null ? purchase.getSku() : "";

      SysApplication.getInstance().amplitudeClient.logEvent("IAPSuccess",
          new EventParams().addParam("product_id", productId)
              .setDuration(System.currentTimeMillis() - TrackingCenter.lastPauseTime));

      Analytics.setTestMode(isTest);

      // Success reaches the listener only after the credit refetch succeeds. If fetchCredit's
      // login or account check fails, the listener hears nothing.
      AccountHelper.fetchCredit(new BoostListener() {
        @Override
        public void onSuccess() {
          if (listener != null) {
            listener.onResult(ResultCode.onSuccess);
          }
        }

        @Override
        public void onFailure() {
          if (listener != null) {
            listener.onResult(ResultCode.onFail);
          }
        }
      });
    }

    @Override
    public void onError(BillingHelper.PurchaseError error, String msg) {
      // tag stays null for any error constant not listed, and such errors are neither logged nor
      // passed to the listener.
      String tag = null;
      switch (error) {
        case FAIL_GET_LIST:
          tag = "FAIL_GET_LIST";
          break;
        case FAIL_SETUP:
          tag = "FAIL_SETUP";
          break;
        case FAIL_CREATE_BILL:
          tag = "FAIL_CREATE_BILL";
          break;
        case FAIL_PURCHASE:
          tag = "FAIL_PURCHASE";
          break;
        case FAIL_VERIFY_BILL:
          tag = "FAIL_VERIFY_BILL";
          break;
      }
      if (!TextUtils.isEmpty(tag)) {
        onErrorMessage(tag, msg);
      }
    }

    @Override
    public void onBillCreated() {
    }

    @Override
    public void onPurchaseStarted() {
    }
  };

  void notifyCancel() {
    if (listener != null) {
      listener.onResult(ResultCode.onCancel);
    }
  }

  private void purchaseAt(int index) {
    billing.purchaseItem(products.get(index));
  }

  void startPurchase(int amount, ResultListener listener) {
    targetAmount = amount;
    this.listener = listener;
    // First call only creates the helper and starts loading; the actual purchase happens when
    // onItemsLoaded re-enters this method.
    if (billing == null) {
      final Activity topActivity = SysApplication.getInstance().currentActivity;
      new StringBuilder("purchaseHearts - topActivity: ").append(topActivity);

      billing = new BillingHelper(topActivity, billingListener);

      billing.loadItems(true);
    } else {
      final int size = products.size();
      // If nothing has arrived yet, it returns quietly and waits. A list that arrived empty is
      // reported as FAIL_GET_LIST, the connection is dropped, and the flag is reset.
      if (size == 0) {
        if (listFetched) {
          billingListener.onError(BillingHelper.PurchaseError.FAIL_GET_LIST, "size is zero");
          billing.disconnect();
          listFetched = false;
        }
        return;
      }

      final double current = Double.parseDouble(SysApplication.getInstance().creditViewModel.getHeartsText());

      final double toGap = amount - current;
      // The user already has enough hearts, for example a target of 50 with 60 in hand, so this is
      // reported as a cancel rather than a purchase.
      if (toGap <= 0) {
        notifyCancel();
        return;
      }

      final int size2 = products.size();
      int[] array = new int[size2];
      // Maps a heart count to its list position. Two products with the same count share one key,
      // and the later one wins.
      LongSparseArray<Integer> heartsArray = new LongSparseArray<>();
      for (int i = 0; i < size2; i++) {
        array[i] = products.get(i).hearts;
        heartsArray.put(array[i], i);
      }
      Arrays.sort(array);

      // smallest pack that covers the gap, otherwise the largest pack
      int theClosestHeart = -1;
      // The array is sorted ascending, so the first match is the smallest covering pack. With
      // packs 10, 50 and 100 and a gap of 30, it picks 50. With a gap of 150 nothing matches, so
      // the largest pack, 100, is bought.
      for (int i = 0; i < size2; i++) {
        if (array[i] >= toGap) {
          theClosestHeart = array[i];
          break;
        }
      }
      if (theClosestHeart > 0) {
        int position = heartsArray.get((long) theClosestHeart);
        purchaseAt(position);
      } else {
        int largestHeart = array[size2 - 1];
        int position = heartsArray.get((long) largestHeart);
        purchaseAt(position);
      }
    }
  }

  public void disconnect() {
    if (billing != null) {
      billing.disconnect();
      billing = null;
    }
  }

  /**
   * Logs an IAPFailure event with the duration since the last pause and reports onFail. Any
   * exception here is caught and logged, so the error path does not throw back into billing.
   */
  void onErrorMessage(String tag, String reason) {
    try {
      SysApplication.getInstance().amplitudeClient.logEvent("IAPFailure",
          new EventParams().addParam("msg", reason)
              .setDuration(System.currentTimeMillis() - TrackingCenter.lastPauseTime));

      new StringBuilder().append(tag).append(": ").append(reason);

      if (listener != null) {
        listener.onResult(ResultCode.onFail);
      }
    } catch (Exception ex) {
      Log.e("IAPManager", "onErrorMessage: ", ex);
    }
  }
}
