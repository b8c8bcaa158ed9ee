/*
 * Links the app's billing server with Google Play Billing. Product lists come from the server, are
 * narrowed to Google Play payment methods, priced through Play sku details and handed to a
 * BillingListener. A purchase first creates a server bill (purchaseItem here,
 * SubscriptionBillCallback for subscriptions) and then launches the Play flow. Play returns to
 * onPurchasesUpdated, which verifies the order with the server against activeBillId and consumes
 * the token. runWhenConnected runs a task at once when the connected flag is set; otherwise it
 * starts a connection and runs the task after setup succeeds. items, currentSubscription and
 * activeBillId are shared between these asynchronous callbacks, and the built lists are cached on
 * SysApplication so later loads can skip the network.
 */
package mobi.quarador.music.standard.util;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.milevio.EventParams;
import com.talmetec.tracking.TrackingCenter;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import io.swagger.client.ApiException;
import io.swagger.client.billing.model.BillingApiGatewayResponse;
import io.swagger.client.billing.model.BillingBillVerificationRequest;
import io.swagger.client.billing.model.BillingCreateBillPaymentMethod;
import io.swagger.client.billing.model.BillingCreateBillProduct;
import io.swagger.client.billing.model.BillingCreateBillRequest;
import io.swagger.client.billing.model.BillingCreateBillResponse;
import io.swagger.client.billing.model.BillingCreateBillResponseData;
import io.swagger.client.billing.model.BillingCreateBillResponseDataTransactionResponse;
import io.swagger.client.billing.model.BillingGetProductsResponse;
import io.swagger.client.billing.model.BillingPaymentMethod;
import io.swagger.client.billing.model.BillingPaymentMethodType;
import io.swagger.client.billing.model.BillingProductDetail;
import io.swagger.client.billing.model.BillingProductPrice;
import io.swagger.client.billing.model.BillingResponse;
import io.swagger.client.billing.model.BillingRestoreBill;
import io.swagger.client.billing.model.BillingRestoreBillsRequest;
import io.swagger.client.billing.model.BillingVerifyBillResponse;
import io.swagger.client.billing.model.BillingVerifyBillResponseData;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.quarador.music.api.ApiCallback;
import mobi.quarador.music.api.ApiManager;
import mobi.quarador.music.api.BillingService;
import mobi.quarador.music.standard.application.SysApplication;
import mobi.quarador.music.standard.model.PurchaseBean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles in-app purchases and subscriptions with Google Play.
 */
public final class BillingHelper implements PurchasesUpdatedListener {

	/**
	 * Used as the context for the client and as the host activity for launchBillingFlow.
	 */
	Activity activity;
	/**
	 * May be null; every notification in this class checks it first, so a missing listener
	 * silently drops results and errors.
	 */
	BillingListener listener;
	/**
	 * Becomes null after disconnect(); methods that use it directly return early when it is null.
	 */
	BillingClient billingClient;
	/**
	 * bill id
	 */
	long activeBillId;
	/**
	 * Set from every successful bill creation, both here and in SubscriptionBillCallback.
	 */
	BillingCreateBillResponseDataTransactionResponse transactionResponse;
	/**
	 * Stays null until loadItems(true) assigns it, and the loaders that read it are reached only
	 * through that path. When the cached promotionList exists, this is that same list object, so
	 * clearing it or removing from it changes the cache too.
	 */
	private List<PurchaseBean> items;
	/**
	 * Replaced for each Google Play payment method of each subscription product, so it holds the
	 * last one built.
	 */
	PurchaseBean currentSubscription;
	/**
	 * Set true on a successful setup and false when the service disconnects; runWhenConnected
	 * reads it to decide whether to reconnect.
	 */
	boolean connected;

	/**
	 * Registers this object as the listener for purchase updates, so the result of every launched
	 * flow arrives in onPurchasesUpdated(int, List). build() throws IllegalArgumentException before
	 * any client is created when the context or the listener is missing.
	 */
	public BillingHelper(Activity activity, BillingListener listener) {
		this.activity = activity;
		this.listener = listener;
		this.billingClient = BillingClient.newBuilder(activity).setListener(this).build();
	}

	/**
	 * load iapItems list
	 *
	 * @param withPrice promotion info with price or not
	 */
	public final void loadItems(boolean withPrice) {
		// Without price, all credit and subscription products are fetched, but only when no
		// promotion is current; when a promotion exists the call does nothing.
		if (!withPrice) {
			if (SysApplication.getInstance().currentPromotion == null) {
				connectAndRun(new Runnable() {
					@Override
					public void run() {
						queryAllProducts();
					}
				});
			}
			return;
		}
		// With price, a non-empty cached promotion list goes straight to the listener without any
		// network or Play call.
		items = SysApplication.getInstance().promotionList;
		if (items == null) {
			items = new ArrayList<>();
		}
		// An empty list starts the full chain: connect, consume leftover in-app purchases, build
		// the credit list, then price it through Play.
		if (items.size() <= 0) {
			connectAndRun(new Runnable() {
				@Override
				public void run() {
					scheduleQueryPurchases();
				}
			});
			return;
		}
		if (listener != null) {
			listener.onItemsLoaded(items);
		}
	}

	/**
	 * Starts a new connection on every call, even when one is already open. The task runs only
	 * when setup reports 0 (OK); any other code goes to the listener as FAIL_SETUP, for example
	 * code 3 gives "Setup fail - 3".
	 */
	private void connectAndRun(final Runnable r) {
		if (billingClient == null) {
			return;
		}
		billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
			@Override
			public final void onBillingSetupFinished(int responseCode) {
				// 0: setup succeeded
				if (responseCode == 0) {
					connected = true;
					if (r != null) {
						r.run();
					}
				} else {
					if (listener != null) {
						listener.onError(PurchaseError.FAIL_SETUP, "Setup fail - " + responseCode);
					}
				}
			}

			@Override
			public final void onBillingServiceDisconnected() {
				// A dropped connection only clears the flag, so the next runWhenConnected call
				// reconnects before running its task.
				connected = false;
			}
		});
	}

	/**
	 * Package-private so SubscriptionBillCallback can defer its launch of the Play flow until the
	 * client is connected.
	 */
	final void runWhenConnected(Runnable r) {
		if (connected) {
			r.run();
		} else {
			connectAndRun(r);
		}
	}

	/**
	 * The server bill is created before the Play flow starts. Its id is kept in activeBillId and
	 * sent with the verification in onPurchasesUpdated(int, List). The price goes to the server in
	 * USD whatever the local currency.
	 */
	public final void purchaseItem(final PurchaseBean bean) {

		TrackingCenter.lastPauseTime = System.currentTimeMillis();

		long productId = bean.productId;
		long methodId = bean.methodId;
		BigDecimal priceUsdValue = bean.getPriceUsdValue();

		StringBuilder s = new StringBuilder("purchaseItem - productId: ");
		s.append(productId);
		s.append(", methodId: ");
		s.append(methodId);
		s.append(", priceUSD: ");
		s.append(priceUsdValue);

		// The bill carries the server's product and payment-method ids and the USD price from the
		// bean, not the local Play price.
		BillingCreateBillRequest request = new BillingCreateBillRequest();
		request.product(new BillingCreateBillProduct().productId(productId))
				.paymentMethod(new BillingCreateBillPaymentMethod().methodId(methodId))
				.billPrice(new BillingProductPrice().price(priceUsdValue).currencyCode("USD"));

		// The Play flow is launched only from the success branch, so a failed bill creation never
		// reaches Play.
		ApiManager.getInstance().createBill(request, new ApiCallback() {
			@Override
			public void onSuccess(Object o) {

				if (o instanceof BillingCreateBillResponse) {
					BillingCreateBillResponseData data = ((BillingCreateBillResponse) o).getData();
					activeBillId = data.getBillId();
					transactionResponse = data.getTransactionResponse();
					StringBuilder s = new StringBuilder("Billing_createBill - activeBillId: ");
					s.append(activeBillId);

					// The analytics events are stored only when a listener exists. priceUSD must
					// parse as a double, for example "0.99" becomes 0.99.
					if (listener != null) {
						// Collect iap event
						SysApplication.getInstance().amplitudeClient.instances.put("IAP",
								new EventParams().addParam("IAPValue", Double.parseDouble(bean.priceUSD))
										.addParam("Gmail account", AccountHelper.instance.getUserAccount())
										.addParam("AddingHearts", bean.hearts)
										.addParam("User_Type", SysApplication.getInstance().isSubscribed() ? "Superfan" : "Non_Superfan"));
						SysApplication.getInstance().amplitudeClient.instances.put("RevenueIAP", new EventParams().addParam("purchase_charge", bean.priceUSD)
								.addParam("productId", bean.productName));
						listener.onBillCreated();
					}
					// The product name doubles as the Play sku, and true selects the "inapp" type.
					runWhenConnected(new Runnable() {
						@Override
						public void run() {
							launchBillingFlow(bean);
						}
					});
					return;
				}
				// Error text by reply type: a BillingResponse with code 400 and message "bad"
				// gives "[400: bad]", a gateway reply gives "[message]", and any other object
				// keeps this default.
				String apiError = "Billing_createBill fail";
				if (o instanceof BillingResponse) {
					BillingResponse response = (BillingResponse) o;
					apiError = '[' + String.valueOf(response.getCode()) + ": " + response.getMessage() + ']';
				} else if (o instanceof BillingApiGatewayResponse) {
					apiError = '[' + ((BillingApiGatewayResponse) o).getMessage() + ']';
				}
				if (listener != null) {
					listener.onError(PurchaseError.FAIL_CREATE_BILL, apiError);
				}
			}

			private void launchBillingFlow(final PurchaseBean item) {
				startBillingFlow(item.productName, true);
			}

			@Override
			public void onFailure(Object o) {
				if (listener != null) {
					String errorMsg = buildErrorMessage(o, PurchaseError.FAIL_CREATE_BILL);
					listener.onError(PurchaseError.FAIL_CREATE_BILL, errorMsg);
				}
			}
		});
	}

	/**
	 * launch the Google Play purchase flow for an in-app item or a subscription
	 */
	void startBillingFlow(String sku, boolean inApp) {
		// With a null client no flow starts and the listener hears nothing. Only the sku and the
		// type are set.
		if (billingClient != null) {
			// inApp true gives type "inapp" and false gives "subs"; SubscriptionBillCallback
			// passes false.
			BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(inApp ? "inapp" : "subs").build();
			billingClient.launchBillingFlow(activity, params);
		}
	}

	/**
	 * Only an ApiException adds detail; any other object gives just "Error: ". For example, code
	 * 400 with body {"code":12,"message":"x"} gives "Error: 400 - 12\nx\nFAIL_CREATE_BILL". An
	 * unparseable body leaves "Error: 400", and missing keys read as 0 and "".
	 */
	static String buildErrorMessage(Object o, PurchaseError purchaseError) {
		StringBuilder errorMsg = new StringBuilder("Error: ");
		if (o instanceof ApiException) {
			ApiException e = (ApiException) o;
			errorMsg.append(e.getCode());
			String response = e.getResponseBody();
			if (response != null) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					int errorCode = jsonObject.optInt("code");
					String message = jsonObject.optString("message");
					errorMsg.append(" - ").append(errorCode).append("\n").append(message).append("\n")
							.append(purchaseError);
				} catch (JSONException ignored) {
				}
			}
		}
		return errorMsg.toString();
	}

	/**
	 * query purchase info and item list being changed
	 */
	private void scheduleQueryPurchases() {
		// wait until BillingClient connected
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				queryPurchases();
			}
		});
	}

	private void queryPurchases() {

		if (billingClient == null) {
			return;
		}

		// Reads the in-app purchases Play reports as owned, before the credit list is loaded.
		Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

		// A non-zero result ends the chain here without calling the listener, so no list and no
		// error are reported.
		if (billingClient == null || result.getResponseCode() != 0) {
			StringBuilder s = new StringBuilder("Billing client was null or result code (");
			s.append(result.getResponseCode());
			s.append(") was bad - quitting");
			return;
		}

		List<Purchase> list = result.getPurchasesList();
		// Each owned purchase is consumed first, and loadCreditList then runs from each consume
		// callback rather than here.
		if (list.size() > 0) {
			for (final Purchase purchaseRecord : list) {
				// Process the result.
				StringBuilder s = new StringBuilder("onQueryPurchasesFinished - consume: ");
				s.append(purchaseRecord.getSku());
				final Purchase purchaseRecord1 = purchaseRecord;
				runWhenConnected(new Runnable() {
					@Override
					public void run() {
						consumePurchase(purchaseRecord1);
					}
				});
			}
			return;
		}

		// load iapItems list
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				loadCreditList();
			}
		});
	}

	/**
	 * Sends the purchase token, the same value that verification uses as the receipt token.
	 */
	private void consumePurchase(final Purchase purchaseRecord) {
		billingClient.consumeAsync(purchaseRecord.getPurchaseToken(), (i, s) -> onPurchaseConsumed(i, s));
	}

	/**
	 * The result code is ignored, so the list loads whether or not the consumption succeeded.
	 */
	private void onPurchaseConsumed(int i, String s) {
		// load iapItems list
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				loadCreditList();
			}
		});
	}

	/**
	 * Rebuilds items in place with one bean per Google Play payment method of each product. A
	 * product with two Play methods yields two beans, and one with none yields nothing. priceUsd
	 * is the BigDecimal's toString, so 0.99 becomes "0.99".
	 */
	private void composeIapList(List<BillingProductDetail> detailList) {
		items.clear();
		for (BillingProductDetail detail : detailList) {
			String productName = detail.getProductName();
			BillingProductPrice productPrice = detail.getProductPrice();
			BigDecimal priceValue = productPrice.getPrice();
			String priceUsd = priceValue.toString();
			// reward credit
			int hearts = detail.getProductCredit();
			long productId = detail.getProductId();
			Map<String, BillingProductPrice> countryPriceMap = detail.getCountryProductPrices();
			List<BillingPaymentMethod> paymentMethods = detail.getPaymentMethods();

			for (BillingPaymentMethod paymentMethod : paymentMethods) {
				BillingPaymentMethodType type = paymentMethod.getMethodType();
				if (type == BillingPaymentMethodType.GOOGLE_PLAY) {
					String methodCode = paymentMethod.getMethodCode();
					long methodId = paymentMethod.getMethodId();

					PurchaseBean bean = new PurchaseBean(productName, priceUsd, methodCode, hearts);
					bean.productId = productId;
					bean.methodId = methodId;
					bean.countryPriceMap = countryPriceMap;

					StringBuilder s = new StringBuilder("composeIapList - priceUSD: ");
					s.append(priceUsd);
					s.append(", hearts: ");
					s.append(hearts);
					s.append(", productId: ");
					s.append(productId);
					s.append(", methodId: ");
					s.append(methodId);

					Iterator<Map.Entry<String, BillingProductPrice>> it = countryPriceMap.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, BillingProductPrice> entry = it.next();
						String key = entry.getKey();
						BillingProductPrice price = entry.getValue();
						StringBuilder sb = new StringBuilder("composeIapList - countryPriceMap - key: ");
						sb.append(key);
						sb.append(", price: ");
						sb.append(price.getPrice());
						sb.append(", currency: ");
						sb.append(price.getCurrencyCode());
					}
					items.add(bean);
				}
			}
		}
	}

	/**
	 * load iapItems list and listener onItemsLoaded callback
	 */
	private void loadCreditList() {
		// A non-empty list means it was already built, so later calls keep it instead of
		// rebuilding it.
		if (items.size() > 0) {
			return;
		}
		// Credit details cached by fetchServerProducts let the server query be skipped.
		List<BillingProductDetail> detailList = SysApplication.getInstance().billingProductDetails;
		if (detailList != null && detailList.size() > 0) {
			StringBuilder s = new StringBuilder("getCreditList - size: ");
			s.append(detailList.size());
			composeIapList(detailList);
			// load promotion iapItems details info from Google Play
			querySkuDetails();
			return;
		}

		// This fallback asks the server only for the credit category and the consumable type.
		List<String> productCategories = new ArrayList<>();
		productCategories.add(BillingService.ProductCategory.CREDIT.value);
		List<String> productTypes = new ArrayList<>();
		productTypes.add(BillingService.ProductType.CONSUMABLE.value);

		ApiManager.getInstance().queryProducts(productCategories, productTypes, new ApiCallback() {
			@Override
			public void onSuccess(Object o) {
				if (o instanceof BillingGetProductsResponse) {
					List<BillingProductDetail> productDetails = ((BillingGetProductsResponse) o).getData();
					StringBuilder s = new StringBuilder("getList - size: ");
					s.append(productDetails.size());

					composeIapList(productDetails);
					// load promotion iapItems details info from Google Play
					querySkuDetails();
					return;
				}
				String apiError = "Billing_getProductList fail";
				if (o instanceof BillingResponse) {
					BillingResponse response = (BillingResponse) o;
					apiError = '[' + String.valueOf(response.getCode()) + ": " + response.getMessage() + ']';
				} else if (o instanceof BillingApiGatewayResponse) {
					apiError = '[' + ((BillingApiGatewayResponse) o).getMessage() + ']';
				}
				if (listener != null) {
					listener.onError(PurchaseError.FAIL_GET_LIST, apiError);
				}
			}

			@Override
			public void onFailure(Object o) {
				if (listener != null) {
					String errorMsg = buildErrorMessage(o, PurchaseError.FAIL_GET_LIST);
					listener.onError(PurchaseError.FAIL_GET_LIST, errorMsg);
				}
			}
		});
	}

	/**
	 * Matches on the sku (the "productId" key of its JSON) and returns the first match. Returns
	 * null when nothing matches or the list is empty.
	 */
	private static com.android.billingclient.api.SkuDetails findSkuDetails(List<com.android.billingclient.api.SkuDetails> skuDetailsList, String productId) {
		for (com.android.billingclient.api.SkuDetails skuDetails : skuDetailsList) {
			if (skuDetails.getSku().equals(productId)) {
				return skuDetails;
			}
		}
		return null;
	}

	/**
	 * Every item's product name is sent as an "inapp" sku so that Play can supply local prices.
	 */
	private void querySkuDetails() {
		if (billingClient == null) {
			return;
		}
		List<String> skuList = new ArrayList<String>();
		for (PurchaseBean iapItem : items) {
			skuList.add(iapItem.productName);
		}

		com.android.billingclient.api.SkuDetailsParams.Builder builder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
		builder.setSkusList(skuList);
		builder.setType("inapp");
		billingClient.querySkuDetailsAsync(builder.build(), (responseCode, skuDetailsList) -> {
			StringBuilder s = new StringBuilder("responseCode: ");
			s.append(responseCode);
			s.append(", skuDetailsList: ");
			s.append(skuDetailsList);
			// Items Play does not return are removed, so the listener sees only products that have
			// a Play price. For example, three server items of which Play knows two leave a list
			// of two.
			if (responseCode == 0 && skuDetailsList != null) {
				Iterator<PurchaseBean> it = items.iterator();
				while (it.hasNext()) {
					PurchaseBean item = it.next();
					String sku = item.productName;
					com.android.billingclient.api.SkuDetails skuDetails = findSkuDetails(skuDetailsList, sku);
					StringBuilder sb = new StringBuilder("item: ");
					sb.append(sku);
					sb.append(", details: ");
					sb.append(skuDetails);
					if (skuDetails == null) {
						it.remove();
					} else {
						// Play's currency code and formatted price replace the display values, and
						// the title replaces the description only when it is non-empty.
						item.currency = skuDetails.getPriceCurrencyCode();
						item.setLocalPrice(skuDetails.getPrice());
						String title = skuDetails.getTitle();
						if (!TextUtils.isEmpty(title)) {
							item.description = title;
						}
					}
				}
				// Stored as promotionList so that the next loadItems(true) returns it at once.
				List list = items;
				// cache it for query fast
				SysApplication.getInstance().promotionList = list;
				if (listener != null) {
					listener.onItemsLoaded(list);
				}
			} else {
				// A non-zero code or a null list reports FAIL_GET_LIST, and items keeps its
				// unpriced beans.
				if (listener != null) {
					listener.onError(PurchaseError.FAIL_GET_LIST, "querySkuDetailsAsync - " + responseCode);
				}
			}
		});
	}

	/**
	 * get all products info with products list and subscription status
	 */
	private void queryAllProducts() {
		// Asks for credits and subscriptions together; fetchServerProducts separates them.
		final List<String> categories = new ArrayList<>();
		categories.add(BillingService.ProductCategory.CREDIT.value);
		categories.add(BillingService.ProductCategory.SUBSCRIPTION.value);

		final List<String> productTypes = new ArrayList<>();
		productTypes.add(BillingService.ProductType.CONSUMABLE.value);
		productTypes.add(BillingService.ProductType.RENEWABLE_SUBSCRIPTION.value);

		// Deferred until connected so that the subscription sku lookups inside fetchServerProducts
		// find a ready client.
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				fetchServerProducts(categories, productTypes);
			}
		});
	}

	private void fetchServerProducts(final List categories, final List productTypes) {
		ApiManager.getInstance().queryProducts(categories, productTypes, new ApiCallback() {
			@Override
			public void onSuccess(Object o) {
				// Credit details are collected for the cache, and each subscription is priced
				// through Play and reported through onItemLoaded.
				if (o instanceof BillingGetProductsResponse) {
					List<BillingProductDetail> productDetails = ((BillingGetProductsResponse) o).getData();
					StringBuilder s = new StringBuilder("getServerAllSku - size: ");
					s.append(productDetails.size());

					List<BillingProductDetail> iapProductList = new ArrayList<>();
					for (BillingProductDetail detail : productDetails) {
						BillingProductDetail.ProductTypeEnum productType = detail.getProductType();
						String productName = detail.getProductName();
						BillingProductPrice productPrice = detail.getProductPrice();
						BigDecimal priceValue = productPrice.getPrice();
						String priceUsd = priceValue.toString();
						// reward credit
						int hearts = detail.getProductCredit();
						long productId = detail.getProductId();
						String initialDuration = detail.getInitialDuration();

						Map<String, BillingProductPrice> countryPriceMap = detail.getCountryProductPrices();
						List<BillingPaymentMethod> paymentMethods = detail.getPaymentMethods();

						// A product without a type shows a toast and is skipped.
						if (productType == null) {
							Toast.makeText(SysApplication.getInstance(), "productType is null", Toast.LENGTH_LONG).show();
							continue;
						}

						// Types other than CREDIT and SUBSCRIPTION fall through the switch and are
						// ignored.
						switch (productType) {
							case CREDIT:
								iapProductList.add(detail);
								break;
							case SUBSCRIPTION:
								// Each Google Play method rebuilds currentSubscription and starts
								// its own sku query, so two methods produce two onItemLoaded
								// calls.
								for (BillingPaymentMethod paymentMethod : paymentMethods) {
									BillingPaymentMethodType type = paymentMethod.getMethodType();
									if (type == BillingPaymentMethodType.GOOGLE_PLAY) {
										String methodCode = paymentMethod.getMethodCode();
										long methodId = paymentMethod.getMethodId();

										currentSubscription = new PurchaseBean(productName, priceUsd, methodCode, hearts);
										currentSubscription.productId = productId;
										currentSubscription.methodId = methodId;
										currentSubscription.countryPriceMap = countryPriceMap;
										currentSubscription.initialDuration = initialDuration;

										StringBuilder sb = new StringBuilder("getServerAllSku - SUBSCRIPTION - priceUSD: ");
										sb.append(priceUsd);
										sb.append(", hearts: ");
										sb.append(hearts);
										sb.append(", productId: ");
										sb.append(productId);
										sb.append(", methodId: ");
										sb.append(methodId);
										sb.append(", initialDuration: ");
										sb.append(initialDuration);

										Iterator<Map.Entry<String, BillingProductPrice>> it = countryPriceMap.entrySet().iterator();
										while (it.hasNext()) {
											Map.Entry<String, BillingProductPrice> entry = it.next();
											String key = entry.getKey();
											BillingProductPrice price = entry.getValue();
											StringBuilder temp = new StringBuilder("getServerAllSku - countryPriceMap - key: ");
											temp.append(key);
											temp.append(", price: ");
											temp.append(price.getPrice());
											temp.append(", currency: ");
											temp.append(price.getCurrencyCode());
										}
										// The bean is captured so that a later reassignment of
										// currentSubscription cannot change what the pending
										// callback prices.
										final BillingHelper helper = BillingHelper.this;
										final PurchaseBean bean = currentSubscription;
										if (helper.billingClient != null) {
											List<String> skuList = new ArrayList<>();
											skuList.add(bean.productName);
											com.android.billingclient.api.SkuDetailsParams.Builder builder = com.android.billingclient.api.SkuDetailsParams.newBuilder();
											builder.setSkusList(skuList);
											builder.setType("subs");

											helper.billingClient.querySkuDetailsAsync(builder.build(),
													(responseCode, skuDetailsList) -> helper.onSubscriptionDetails(bean, responseCode, skuDetailsList));
										}
									}
								}
								break;
						}
					}
					// cache it for query fast
					SysApplication.getInstance().billingProductDetails = iapProductList;
					return;
				}
				String apiError = "Billing_getProductList fail";
				if (o instanceof BillingResponse) {
					BillingResponse response = (BillingResponse) o;
					apiError = '[' + String.valueOf(response.getCode()) + ": " + response.getMessage() + ']';
				} else if (o instanceof BillingApiGatewayResponse) {
					apiError = '[' + ((BillingApiGatewayResponse) o).getMessage() + ']';
				}
				if (listener != null) {
					listener.onError(PurchaseError.FAIL_SUBSCRIPTION_GET_LIST, apiError);
				}
			}

			@Override
			public void onFailure(Object o) {
				if (listener != null) {
					String errorMsg = buildErrorMessage(o, PurchaseError.FAIL_SUBSCRIPTION_GET_LIST);
					listener.onError(PurchaseError.FAIL_SUBSCRIPTION_GET_LIST, errorMsg);
				}
			}
		});
	}

	/**
	 * Prices one subscription like querySkuDetails does, but also copies a non-empty free trial
	 * period. A sku Play does not return is reported as an error instead of being dropped.
	 */
	private void onSubscriptionDetails(PurchaseBean item, int responseCode, List skuDetailsList) {
		StringBuilder s = new StringBuilder("responseCode: ");
		s.append(responseCode);
		s.append(", skuDetailsList: ");
		s.append(skuDetailsList);
		if (responseCode == 0 && skuDetailsList != null) {
			String sku = item.productName;
			com.android.billingclient.api.SkuDetails skuDetails = findSkuDetails(skuDetailsList, sku);
			StringBuilder s1 = new StringBuilder("item: ");
			s1.append(sku);
			s1.append(", details: ");
			s1.append(skuDetails);
			if (skuDetails == null) {
				if (listener != null) {
					listener.onError(PurchaseError.FAIL_SUBSCRIPTION_GET_LIST, "querySkuDetailsAsync - get skuDetails failed");
				}
				return;
			}
			item.currency = skuDetails.getPriceCurrencyCode();
			item.setLocalPrice(skuDetails.getPrice());
			String title = skuDetails.getTitle();
			if (!TextUtils.isEmpty(title)) {
				item.description = title;
			}

			String freeTrialPeriod = skuDetails.getFreeTrialPeriod();
			if (!TextUtils.isEmpty(freeTrialPeriod)) {
				item.freeTrialPeriod = freeTrialPeriod;
			}

			if (listener != null) {
				listener.onItemLoaded(item);
			}
		} else {
			if (listener != null) {
				listener.onError(PurchaseError.FAIL_SUBSCRIPTION_GET_LIST, "querySkuDetailsAsync - " + responseCode);
			}
		}
	}

	@Override
	public final void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// For each delivered purchase, the Play order id is sent as the payment-method bill id and
		// the token as the receipt, checked against the bill created before the flow.
		if (responseCode == 0 && purchases != null) {
			for (final Purchase purchase : purchases) {
				StringBuilder s = new StringBuilder("handlePurchase - purchase: ");
				s.append(purchase);
				final String orderId = purchase.getOrderId();
				final String token = purchase.getPurchaseToken();

				StringBuilder sb = new StringBuilder("activeBillId: ");
				sb.append(activeBillId);
				sb.append(", orderId: ");
				sb.append(orderId);
				sb.append(", token: ");
				sb.append(token);

				if (listener != null) {
					listener.onPurchaseStarted();
				}

				BillingBillVerificationRequest request = new BillingBillVerificationRequest();
				request.paymentMethodBillId(orderId).paymentMethodReceipt(token);

				ApiManager.getInstance().verifyBill(activeBillId, request, new ApiCallback() {
					@Override
					public void onSuccess(Object o) {
						// The token is consumed and activeBillId cleared to 0 on both success and
						// failure, so consumption does not wait on a successful verification.
						consumeToken(token);

						activeBillId = 0;

						if (o instanceof BillingVerifyBillResponse) {
							BillingVerifyBillResponse response = (BillingVerifyBillResponse) o;
							BillingVerifyBillResponseData data = response.getData();
							boolean testing = data.getTesting();
							if (listener != null) {
								listener.onPurchaseVerified(testing, purchase);
							}
							return;
						}
						String apiError = "Billing_verifyBillById fail";
						if (o instanceof BillingResponse) {
							BillingResponse response = (BillingResponse) o;
							apiError = '[' + String.valueOf(response.getCode()) + ": " + response.getMessage() + ']';
						} else if (o instanceof BillingApiGatewayResponse) {
							apiError = '[' + ((BillingApiGatewayResponse) o).getMessage() + ']';
						}
						if (listener != null) {
							listener.onError(PurchaseError.FAIL_VERIFY_BILL, apiError);
						}
						StringBuilder s = new StringBuilder("Billing_verifyBillById - o: ");
						s.append(o);
					}

					@Override
					public void onFailure(Object o) {
						consumeToken(token);
						activeBillId = 0;

						if (listener != null) {
							String errorMsg = buildErrorMessage(o, PurchaseError.FAIL_VERIFY_BILL);
							listener.onError(PurchaseError.FAIL_VERIFY_BILL, errorMsg);
						}
					}
				});
			}
		} else if (responseCode == 1) {
			if (listener != null) {
				// Handle an error caused by a user cancelling the purchase flow.
				listener.onPurchaseCancelled();
			}
		} else {
			// Handle any other error codes.
			if (purchases != null) {
				for (final Purchase purchase : purchases) {
					StringBuilder s = new StringBuilder("onPurchasesUpdated - consume: ");
					s.append(purchase.getSku());
					String token = purchase.getPurchaseToken();
					if (!TextUtils.isEmpty(token)) {
						consumeToken(token);
					}
				}
			}
			if (listener != null) {
				listener.onError(PurchaseError.FAIL_PURCHASE, "onPurchasesUpdated - " + responseCode);
			}
		}
	}

	/**
	 * Ends the connection only when isReady() reports true. billingClient then stays null, so a new
	 * BillingHelper is needed for further billing.
	 */
	public final void disconnect() {
		if (billingClient != null && billingClient.isReady()) {
			billingClient.endConnection();
			billingClient = null;
		}
	}

	/**
	 * With no client the token is not consumed; the outcome is passed only to logConsumeResult.
	 */
	private void consumeToken(final String token) {
		if (billingClient == null) {
			return;
		}
		billingClient.consumeAsync(token, (responseCode, purchaseToken) -> logConsumeResult(token, responseCode, purchaseToken));
	}

	private static void logConsumeResult(String token, int responseCode, String purchaseToken) {
		StringBuilder s = new StringBuilder("consumeProduct - token: ");
		s.append(token);
		s.append(", responseCode: ");
		s.append(responseCode);
	}

	/**
	 * Sends the purchase token of every "subs" record to the server as a receipt.
	 */
	private void restoreSubscriptions(final ApiCallback resultCallback) {
		if (billingClient == null) {
			return;
		}
		// Asks Play for owned "subs" purchases; in-app purchases are not restored here.
		Purchase.PurchasesResult result = billingClient.queryPurchases("subs");
		List<Purchase> subsPurchaseList = result.getPurchasesList();
		StringBuilder s = new StringBuilder("getRestoreBillsData - subsPurchaseList: ");
		s.append(subsPurchaseList);
		verifyRestoredBills(subsPurchaseList, resultCallback);
	}

	/**
	 * A null or empty list skips the server and reports success with 0. Otherwise each restore
	 * entry carries only a token, and on server success credit is refreshed before the caller
	 * hears the refresh result.
	 */
	private void verifyRestoredBills(List<Purchase> list, final ApiCallback callback) {
		if (list != null && list.size() > 0) {
			BillingRestoreBillsRequest billsData = new BillingRestoreBillsRequest();
			for (Purchase purchase : list) {
				// just restore the subscription
				BillingRestoreBill data = new BillingRestoreBill();
				data.setPaymentMethodReceipt(purchase.getPurchaseToken());
				billsData.add(data);
			}
			ApiCallback apiCallback = new ApiCallback() {
				@Override
				public void onSuccess(Object o) {
					AccountHelper.refreshCreditWith(new ApiCallback() {
						@Override
						public void onSuccess(Object o) {
							callback.onSuccess(o);
						}

						@Override
						public void onFailure(Object o) {
							callback.onFailure(o);
						}
					});
				}

				@Override
				public void onFailure(Object o) {
					callback.onFailure(o);
				}
			};
			ApiManager.getInstance().getBillingService().restoreBills(billsData, apiCallback);
		} else {
			callback.onSuccess(0);
		}
	}

	/**
	 * get Completed Transactions
	 */
	public final void restorePurchases(final ApiCallback resultCallback) {
		// The task is nested in runWhenConnected twice. By the time the outer task runs the flag
		// is set, so the inner one runs at once unless the connection dropped in between. With no
		// client, restoreSubscriptions returns and the callback is never called.
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				restoreSubscriptionsWhenReady(resultCallback);
			}
		});
	}

	private void restoreSubscriptionsWhenReady(final ApiCallback resultCallback) {
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				restoreSubscriptions(resultCallback);
			}
		});
	}

	/**
	 * Names the stage that failed and is passed to onError with a message; in the code shown,
	 * FAIL_SUBSCRIPTION_CREATE_BILL is raised only by SubscriptionBillCallback.
	 */
	public enum PurchaseError {
		FAIL_SETUP,
		FAIL_GET_LIST,
		FAIL_CREATE_BILL,
		FAIL_PURCHASE,
		FAIL_VERIFY_BILL,
		FAIL_SUBSCRIPTION_GET_LIST,
		FAIL_SUBSCRIPTION_CREATE_BILL
	}

	/**
	 * onItemsLoaded receives the priced credit list and onItemLoaded one priced subscription.
	 * onBillCreated fires before the Play flow, and onPurchaseStarted fires before server
	 * verification, which ends in onPurchaseVerified or onError.
	 */
	public interface BillingListener {

		void onItemsLoaded(List<PurchaseBean> items);

		void onItemLoaded(PurchaseBean item);

		void onBillCreated();

		void onPurchaseStarted();

		void onPurchaseVerified(boolean testing, Purchase purchase);

		void onPurchaseCancelled();

		void onError(PurchaseError purchaseError, String errorMsg);
	}
}
