package com.ixtenix.talkingfriends.jinke.limitrule;

/**
 * A limit over a trailing window: at most totalLimit (seconds of play, or money in hundredths)
 * within the last statPeriodDay days, today included.
 */
public class LimitRule {
    public int statPeriodDay;
    public int totalLimit;

    @Override
    public String toString() {
        return "LimitRule{" + statPeriodDay + " days, " + totalLimit + "}";
    }
}
