package com.ixtenix.talkingfriends.jinke.listener;

/**
 * Hears a refused or limited top-up: json is {"code":1002 or 1003,"canChargeMoney":...}.
 */
public interface LimitMoneyListener {
    void limitMoney(int status, String json);
}
