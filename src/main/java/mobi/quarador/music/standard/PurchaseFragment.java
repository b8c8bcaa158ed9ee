/*
 * Fragment that lists purchasable items in a ListView and runs in-app purchases through a
 * BillingHelper. onCreateView shows a progress dialog and asks the helper to load items. The
 * helper's listener then fills the purchases list that the adapter also reads, dismisses the
 * dialog and reports errors. A row tap marks that item as purchasing and starts the purchase. Once
 * the purchase is verified, the fragment completes the analytics records held in
 * amplitudeClient.instances under "IAP" and "RevenueIAP", sends revenue events and refreshes the
 * user's credit.
 */
package mobi.quarador.music.standard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.milevio.EventParams;
import com.talmetec.tracking.Analytics;
import com.talmetec.tracking.TrackingCenter;
import com.facebook.appevents.AppEventsLogger;

import quarador.android.a637.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.escapexAPI.callback.BoostListener;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.PurchaseBean;
import mobi.quarador.music.standard.util.AccountHelper;
import mobi.quarador.music.standard.util.BillingHelper;
import mobi.quarador.music.standard.util.DialogUtil;
import mobi.quarador.music.standard.util.IapManager;

public class PurchaseFragment extends Fragment implements AdapterView.OnItemClickListener {
  private Activity activity;
  private ProgressDialog progressDialog;
  private PurchaseAdapter adapter;
  /**
   * The same list object is handed to PurchaseAdapter, so refilling it here and calling
   * notifyDataSetChanged is what changes the visible rows.
   */
  private List<PurchaseBean> purchases = new ArrayList<>();
  private BillingHelper billingHelper;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = getActivity();
    // Disconnects the IapManager singleton on creation; purchases here go through the
    // BillingHelper created in onCreateView.
    IapManager.getInstance().disconnect();
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.purchase_fragment, container, false);
    
    final ListView lv = (ListView) view.findViewById(R.id.purchase_main_list);
    lv.setDivider(null);
    lv.setOnItemClickListener(this);
    
    adapter = new PurchaseAdapter(activity, purchases);
    lv.setAdapter(adapter);
    // The dialog stays up until the listener reports loaded items, a created bill or an error.
    showProgressDialog();
    billingHelper = new BillingHelper(activity, billingListener);
    billingHelper.loadItems(true);
    
    return view;
  }
  
  @Override
  public void onResume(){
    super.onResume();
    SysApplication.getInstance().amplitudeClient.trackEvent("StarPV");
    
    // Any row still marked purchasing when the fragment resumes is reset, and the list is redrawn
    // only if at least one row changed, so its button shows a price again.
    boolean purchaseStateReset = false;
    for(PurchaseBean purchase : purchases){
      if(purchase.purchasing){
        purchaseStateReset = true;
        purchase.purchasing = false;
      }
    }
    if(purchaseStateReset){
      adapter.notifyDataSetChanged();
    }
  }
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (billingHelper != null) {
      billingHelper.disconnect();
    }
  }

  @Override
  public void onDestroy() {
    dismissProgressDialog();
    super.onDestroy();
  }
  
  private void showProgressDialog() {
    // Does nothing if a dialog is already held or the activity is missing or finishing, so
    // repeated calls from onItemClick and onPurchaseStarted show at most one dialog.
    if (progressDialog == null) {
      if (activity != null && !activity.isFinishing()) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.iap_connecting));
        DialogUtil.showDialogSafely(progressDialog);
      }
    }
  }
  
  /**
   * Clearing the field after dismissing lets showProgressDialog create a new dialog later; calling
   * this with no dialog held does nothing.
   */
  final void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Order matters here. The IAP record gets its OrderID and is sent before it is removed, and all
   * RevenueIAP values are read before that entry is removed. Both entries must already exist. A
   * null purchase logs empty strings for the product id and the order id.
   */
  private void onPurchaseSuccess(final boolean isTest, final Purchase purchase) {
    SysApplication.getInstance().amplitudeClient.trackEvent("IAPSuccess",
        new EventParams().addParam("product_id", purchase != null ? purchase.getSku() : "")
            .setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
    SysApplication.getInstance().amplitudeClient.trackEvent("IAP",
        SysApplication.getInstance().amplitudeClient.instances.get("IAP")
            .addParam("OrderID", purchase != null ? purchase.getOrderId() : ""));
    SysApplication.getInstance().amplitudeClient.instances.remove("IAP");

    String productId = String.valueOf(
        SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP").get("productId"));
    // The stored charge must be a numeric string; for example, "4.99" gives 4.99, and that
    // unscaled value also feeds the AppsFlyerLib and AppEventsLogger events below.
    double revenue = Double.parseDouble(String.valueOf(
        SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP").get("purchase_charge")));
    String receipt = String.valueOf(
        SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP").get("receipt"));
    String signature = String.valueOf(
        SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP").get("signature"));
    Analytics.sendRevenue(productId, revenue * 0.7, "IAP", receipt, signature);

    Map<String, Object> eventValues = new HashMap<>();
    eventValues.put("af_revenue", revenue);
    eventValues.put("af_content_id", productId);
    eventValues.put("af_content_type", "IAP");
    // The currency is fixed to USD for both the AppsFlyerLib event and the AppEventsLogger
    // purchase.
    eventValues.put("af_currency", "USD");
    com.appsflyer.AppsFlyerLib.getInstance().trackEvent(SysApplication.getInstance(), "af_purchase", eventValues);
    AppEventsLogger.newLogger(SysApplication.getInstance().getApplicationContext())
        .logPurchase(BigDecimal.valueOf(revenue), Currency.getInstance("USD"));
    SysApplication.getInstance().amplitudeClient.instances.remove("RevenueIAP");

    // Credit is refetched last, and the progress dialog is closed whether that request succeeds or
    // fails.
    Analytics.setTestMode(isTest);
    AccountHelper.fetchCredit(new BoostListener() {
      @Override
      public void onSuccess() {
        dismissProgressDialog();
      }

      @Override
      public void onFailure() {
        dismissProgressDialog();
      }
    });
  }

  /**
   * Callbacks from BillingHelper. Each callback that ends an operation dismisses the progress
   * dialog, and onPurchaseStarted shows it again.
   */
  private BillingHelper.BillingListener billingListener = new BillingHelper.BillingListener() {
    @Override
    public void onBillCreated() {
      dismissProgressDialog();
    }
    
    @Override
    public void onItemLoaded(PurchaseBean bean) {
      new StringBuilder("[PurchaseFragment] billingUpdatesListener - onSubscriptionGetListFinished - sku: ")
          .append(bean.productName);
    }
    
    @Override
    public void onItemsLoaded(List<PurchaseBean> skuDetails) {
      new StringBuilder("[PurchaseFragment] billingUpdatesListener - onGetListFinished - list: ").append(skuDetails);
      dismissProgressDialog();
      // Replaces the whole list instead of appending, so a repeated load does not duplicate rows.
      purchases.clear();
      purchases.addAll(skuDetails);
      adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onPurchaseVerified(final boolean isTest, Purchase purchase) {
      new StringBuilder("[PurchaseFragment] billingUpdatesListener - onPurchaseFinished - isTest: ").append(isTest)
          .append(", purchase: ").append(purchase);
      // Puts the order id and the purchase data into the stored records before onPurchaseSuccess
      // reads them back; a null purchase stores empty strings.
      SysApplication.getInstance().amplitudeClient.instances.get("IAP")
          .addParam("OrderID", purchase != null ? purchase.getOrderId() : "");
      SysApplication.getInstance().amplitudeClient.instances.get("RevenueIAP")
          .addParam("receipt", purchase != null ? purchase.getOriginalJson() : "")
          .addParam("signature", purchase != null ? purchase.getOriginalJson() : "");
      onPurchaseSuccess(isTest, purchase);
    }
    
    @Override
    public void onPurchaseStarted() {
      showProgressDialog();
    }
    
    @Override
    public void onError(BillingHelper.PurchaseError purchaseError, final String message) {
      dismissProgressDialog();
      String errorCode = null;
      // Each failure kind gets its own code. FAIL_GET_LIST gets one only when
      // showNoInternetIfNeeded(true) returns true. When errorCode stays null, nothing is logged or
      // shown.
      switch(purchaseError){
        case FAIL_SETUP:
          errorCode = "EX-2001";
          break;
        case FAIL_GET_LIST:
          if (SysApplication.getInstance().showNoInternetIfNeeded(true)) {
            errorCode = "EX-2002";
          }
          break;
        case FAIL_CREATE_BILL:
          errorCode = "EX-2003";
          break;
        case FAIL_PURCHASE:
          errorCode = "EX-2004";
          break;
        case FAIL_VERIFY_BILL:
          errorCode = "EX-2005";
          break;
      }
      if (!TextUtils.isEmpty(errorCode)) {
        try {
          SysApplication.getInstance().amplitudeClient.trackEvent("IAPFailure",
              new EventParams().addParam("msg", message)
                  .setDuration(System.currentTimeMillis() - TrackingCenter.lastSessionStart));
          // The alert is shown only for an attached fragment with a live activity and a non-empty
          // message; for example, FAIL_PURCHASE with message "declined" shows "EX-2004: declined".
          // Any exception from logging or showing the dialog is caught and logged.
          if (activity != null
              && !activity.isFinishing()
              && isAdded()
              && !TextUtils.isEmpty(message)) {
            errorCode += ": " + message;
            if (!TextUtils.isEmpty(message)) {
              AlertDialog.Builder builder = new AlertDialog.Builder(activity);
              builder.setMessage(errorCode).setNeutralButton(R.string.ok, null);
              AlertDialog dialog = builder.create();
              dialog.show();
            }
          }
        } catch (Exception ex) {
          Log.e("PurchaseFragment", "onErrorMessage: ", ex);
        }
      }
    }

    @Override
    public void onPurchaseCancelled() {
    }
  };

  /**
   * Reads the fragment's purchases list by reference and uses positions as item ids.
   */
  final class PurchaseAdapter extends BaseAdapter {
    private Context context;
    private List<PurchaseBean> purchases;

    PurchaseAdapter(final Context context, final List<PurchaseBean> objects) {
      this.context = context;
      purchases = objects;
    }

    @Override
    public int getCount() {
      return purchases.size();
    }

    @Override
    public Object getItem(final int position) {
      return getPurchase(position);
    }
    
    public PurchaseBean getPurchase(int position){
      return purchases.get(position);
    }

    @Override
    public long getItemId(final int position) {
      return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
      ViewHolder holder = null;

      // A row is inflated only when the ListView has no view to recycle. Recycled rows reuse the
      // ViewHolder stored in their tag instead of repeating findViewById.
      if (view == null) {
        final LayoutInflater inflater = (LayoutInflater) context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.purchase_listview_row, parent, false);

        holder = new ViewHolder();

        holder.text = (TextView) view.findViewById(R.id.purchase_text);
        holder.button = (Button) view.findViewById(R.id.purchase_imagebtn);

        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }
      final PurchaseBean purchase = getPurchase(position);
      String description = purchase.description;
      // In right-to-left mode the text is wrapped in Unicode first-strong isolate and pop
      // directional isolate marks, so its direction is resolved on its own.
      if (SysApplication.getInstance().isRtl()) {
        description = "\u2068" + description + "\u2069";
      }

      holder.text.setText(description);
      
      // Purchasing rows show the purchasing label. Without both a currency and a local price, the
      // USD price is shown. A local price starting with "$" gets the currency prefixed, so "CAD"
      // and "$5.99" give "CAD $5.99"; any other local price is shown as is.
      if (purchase.purchasing) {
        holder.button.setText(R.string.iap_purchasing);
      } else {
        if (TextUtils.isEmpty(purchase.currency) || TextUtils.isEmpty(purchase.localPrice)) {
          holder.button.setText(purchase.priceUSD);
        } else {
          if (purchase.localPrice.startsWith("$")) {
            holder.button.setText(purchase.currency + " " + purchase.localPrice);
          } else {
            holder.button.setText(purchase.localPrice);
          }
        }
      }

      return view;
    }

    final class ViewHolder {
      TextView text;
      Button button;
    }
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                          final long id) {
    // The flag is set and the list redrawn before the purchase starts, so the row shows the
    // purchasing label; onResume clears the flag if it is still set.
    adapter.getPurchase(position).purchasing = true;
    adapter.notifyDataSetChanged();
    
    showProgressDialog();
    billingHelper.purchaseItem(purchases.get(position));
  }
}
