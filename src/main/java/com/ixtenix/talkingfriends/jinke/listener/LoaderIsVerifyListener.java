package com.ixtenix.talkingfriends.jinke.listener;

/**
 * Told once, when the first real-name state has been applied.
 */
public interface LoaderIsVerifyListener {
    void onLoaderSuccess(boolean isVerificationOpen, boolean isVerify);
}
