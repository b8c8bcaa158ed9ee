/*
 * Callbacks that the redemption fragments use to drive RedemptionActivity: report a validated code
 * with its bill request, hand over delivery details, switch screens and place the order.
 */
package mobi.quarador.music.standard.redemption;

import io.swagger.client.billing.model.BillingCreateBillRequest;

public interface RedemptionListener {
    void onCodeValidated(String redeemCode, BillingCreateBillRequest billRequest);
    void onDeliverySubmitted(RedemptionActivity.RedemptionDelivery delivery);
    void showDeliveryFragment();
    void showCodeFragment();
    void submitOrder();
}
