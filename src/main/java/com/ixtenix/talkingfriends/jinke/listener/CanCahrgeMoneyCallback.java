package com.ixtenix.talkingfriends.jinke.listener;

/**
 * Told by VerifyLimitHelper.queryChargeableMoney how much may still be charged, and under which
 * rule (period in days and its total).
 */
public interface CanCahrgeMoneyCallback {
    void canCahrgeMoney(int code, int canCahrgeMoney, int totalDays, int totalMoney, int singleMoney);
}
