package com.ixtenix.o7sdk;

/**
 * The game's side of the cross-promotion news that O7SDK sets up.
 */
public interface O7CrossPromoController {
    void onAutoNewsReady(boolean newTabExist);

    /** True when manual news can be opened on at least one placement. */
    void onManualNewsReady(boolean newTabExist);

    void onAutoNewsClosed();

    void onManualNewsClosed();
}
