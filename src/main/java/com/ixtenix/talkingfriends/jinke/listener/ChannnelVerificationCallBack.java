package com.ixtenix.talkingfriends.jinke.listener;

/**
 * Hears the outcome of a third-party (channel) verification handed on by saveVeriftStateAndAge.
 */
public interface ChannnelVerificationCallBack {
    void onSuccess(String msg);

    void onFail(String msg, int status);
}
