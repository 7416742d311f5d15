package com.ixtenix.talkingfriends.jinke.listener;

/**
 * Hears the outcome of the ID card verification started by showJinkeIDCardView.
 */
public interface VerificationResultCallBack {
    void onSuccess(String msg);

    void onFail(String msg, int status);
}
