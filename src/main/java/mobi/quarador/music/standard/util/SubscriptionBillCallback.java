/*
 * Handles the server's reply to a subscription bill request for one bean. On success it stores the
 * bill id and transaction data on the BillingHelper, notifies its listener and launches a "subs"
 * Play flow once connected. Any other reply or failure is reported as
 * FAIL_SUBSCRIPTION_CREATE_BILL. Because it writes the helper's own activeBillId, this bill id is
 * the one onPurchasesUpdated later verifies.
 */
package mobi.quarador.music.standard.util;

import io.swagger.client.billing.model.BillingApiGatewayResponse;
import io.swagger.client.billing.model.BillingCreateBillResponse;
import io.swagger.client.billing.model.BillingCreateBillResponseData;
import io.swagger.client.billing.model.BillingResponse;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.standard.model.PurchaseBean;

/**
 * callback for the subscription Bill creating httpRequest
 */
public final class SubscriptionBillCallback implements ApiCallback {

	final BillingHelper helper;
	final PurchaseBean bean;

	public SubscriptionBillCallback(BillingHelper helper, PurchaseBean bean) {
		this.helper = helper;
		this.bean = bean;
	}

	@Override
	public void onSuccess(Object o) {

		// Unlike purchaseItem's callback, this one stores no analytics events before launching.
		if (o instanceof BillingCreateBillResponse) {
			BillingCreateBillResponseData data = ((BillingCreateBillResponse) o).getData();
			helper.activeBillId = data.getBillId();
			helper.transactionResponse = data.getTransactionResponse();
			StringBuilder s = new StringBuilder("Billing_createBill - activeBillId: ");
			s.append(helper.activeBillId);
			if (helper.listener != null) {
				helper.listener.onBillCreated();
			}
			// launch purchase flow
			helper.runWhenConnected(new Runnable() {
				@Override
				public void run() {
					launchBillingFlow(bean);
				}
			});
			return;
		}
		// Same formatting as BillingHelper: a code of 400 with message "bad" gives "[400: bad]".
		String apiError = "Billing_createBill fail";
		if (o instanceof BillingResponse) {
			BillingResponse response = (BillingResponse) o;
			apiError = '[' + String.valueOf(response.getCode()) + ": " + response.getMessage() + ']';
		} else if (o instanceof BillingApiGatewayResponse) {
			apiError = '[' + ((BillingApiGatewayResponse) o).getMessage() + ']';
		}
		if (helper.listener != null) {
			helper.listener.onError(BillingHelper.PurchaseError.FAIL_SUBSCRIPTION_CREATE_BILL, apiError);
		}
	}

	/**
	 * false selects the "subs" type, and the product name serves as the sku.
	 */
	private void launchBillingFlow(final PurchaseBean item) {
		helper.startBillingFlow(item.productName, false);
	}

	@Override
	public void onFailure(Object o) {
		if (helper.listener != null) {
			String errorMsg = BillingHelper.buildErrorMessage(o, BillingHelper.PurchaseError.FAIL_SUBSCRIPTION_CREATE_BILL);
			helper.listener.onError(BillingHelper.PurchaseError.FAIL_SUBSCRIPTION_CREATE_BILL, errorMsg);
		}
	}
}
