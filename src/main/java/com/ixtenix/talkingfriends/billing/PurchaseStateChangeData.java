package com.ixtenix.talkingfriends.billing;

/**
 * One order as the store reported it: product, order id and its state.
 */
public class PurchaseStateChangeData {

    public final String productId;
    public final String orderId;
    public final PurchaseManager.PurchaseState purchaseState;

    public PurchaseStateChangeData(String productId, String orderId, PurchaseManager.PurchaseState purchaseState) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }
}
