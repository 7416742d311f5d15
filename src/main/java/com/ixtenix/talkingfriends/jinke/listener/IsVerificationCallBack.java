package com.ixtenix.talkingfriends.jinke.listener;

/**
 * Hears the outcome of the verification info fetched by LimitUtils.getVerificationInfo.
 */
public interface IsVerificationCallBack {
    void onSuccess(String msg);

    void onFail(String msg, int status);
}
