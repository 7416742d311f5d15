/*
 * Checks play time and top-up amounts against a list of LimitRule windows, each a number of days
 * and a total limit. Each check adds static session counters to the per-day sums LimitDbHelper
 * loaded. The counters grow as verifyGameTime and recordMoney record new amounts, and both methods
 * also save a dated LimitBean row through LimitDbHelper. A holiday switch replaces the rule list
 * for game time with one limit on today's total.
 */
package com.ixtenix.talkingfriends.jinke;

import android.text.TextUtils;
import android.util.Log;

import com.ixtenix.talkingfriends.jinke.limitrule.LimitRule;
import com.ixtenix.talkingfriends.jinke.listener.CanCahrgeMoneyCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class VerifyLimitHelper {

    private static boolean holiday = false;
    private static int holidayLimit;
    /**
     * Amounts recorded through this class since the last resetCounters, added on top of the loaded
     * per-day sums.
     */
    private static int gameTimeTotal = 0;
    private static int moneyTotal = 0;

    public static void resetCounters() {
        gameTimeTotal = 0;
        moneyTotal = 0;
    }

    public static void enableHoliday(int holidayLimit) {
        VerifyLimitHelper.holiday = true;
        VerifyLimitHelper.holidayLimit = holidayLimit;
    }

    public static void disableHoliday() {
        VerifyLimitHelper.holiday = false;
    }

    /**
     * Records played game time and checks it against the limits.
     *
     * @param gameTime           game time played since the last call
     * @param limitBeanList
     * @return true if a limit is exceeded, false otherwise
     */

    public static boolean verifyGameTime(final String openid,
            int gameTime, List<LimitRule> limitBeanList) {
        // With no rules, nothing is saved and no limit applies.
        if (limitBeanList == null) {
            return false;
        }
        LimitBean limitBean = new LimitBean();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        String currentDay = sdf.format(new Date());
        limitBean.setDate(currentDay);
        limitBean.setGameTime(gameTime);
        limitBean.setOpenId(openid);
        LimitDbHelper.save(limitBean);
        // The save is asynchronous, so this counter is what makes the amount count in the checks
        // at once.
        gameTimeTotal += gameTime;
        if (holiday) {
            Log.d("LIBADS_LimitUtils", "VerifyLimitHelper verifyGameTime: isHoliday:" + LimitDbHelper.sumGameTime(1)
                    + " " + gameTimeTotal + " " + holidayLimit);
            // Holiday: today's loaded time plus the counter, against holidayLimit; 40 + 25 = 65
            // over a limit of 60 returns true.
            return LimitDbHelper.sumGameTime(1) + gameTimeTotal > holidayLimit;
        }
        // The first rule whose window total passes its limit returns true; a rule with
        // statPeriodDay 7 sums days 0 to 6.
        for (LimitRule bean : limitBeanList) {
            int played = LimitDbHelper.sumGameTime(bean.statPeriodDay);
            Log.d("LIBADS_LimitUtils", "VerifyLimitHelper verifyGameTime: for:" + played + " " + gameTimeTotal + " " + bean);
            if (played + gameTimeTotal > bean.totalLimit) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查本次充值是否超出限额，超出时通过回调返回可充值的金额。
     * @param cost 花费
     **/
    public static int queryChargeableMoney(int minCost, int cost,
            List<LimitRule> limitBeanList, CanCahrgeMoneyCallback canCahrgeMoneyCallback) {
        Log.d("LIBADS_LimitUtils", "VerifyLimitHelper---canCharge: ");
        if (limitBeanList == null) {
            // -1 is also the final result when no rule is exceeded and cost is within minCost.
            return -1;
        }
        boolean exceed = false;
        int canCharge = Integer.MAX_VALUE;
        int minCharge = 0;
        int wouldExceedDay = 0;
        int wouldExceedSum = 0;
        for (LimitRule bean : limitBeanList) {
            // Amount already spent in this rule's window: loaded sums plus the session counter.
            int money = LimitDbHelper.sumMoney(bean.statPeriodDay) + moneyTotal;
            if (money + cost > bean.totalLimit) {
                exceed = true;
                wouldExceedDay = bean.statPeriodDay;
                wouldExceedSum = bean.totalLimit;
                int remain = bean.totalLimit - money;
                // The window is already full: report 0 chargeable with the zero or negative
                // remainder, and stop at this rule.
                if (remain <= 0) {
                    canCharge = 0;
                    canCahrgeMoneyCallback.canCahrgeMoney(canCharge, remain, wouldExceedDay, wouldExceedSum, money);
                    return canCharge;
                }
                minCharge = money;
                // Across exceeded rules the smallest remainder wins, while wouldExceedDay,
                // wouldExceedSum and minCharge keep the last exceeded rule's values. Limit 400,
                // spent 350, cost 100 gives remain 50.
                canCharge = Math.min(canCharge, remain);
            }
        }
        // The callback gets the smaller of canCharge and minCost: with remain 50 and minCost 30 it
        // gets 30, and 50 is returned. If no rule is exceeded but cost is above minCost, canCharge
        // is still Integer.MAX_VALUE, so the callback gets minCost and MAX_VALUE is returned.
        if (exceed || cost > minCost) {
            canCahrgeMoneyCallback.canCahrgeMoney(0, canCharge > minCost ? minCost : canCharge, wouldExceedDay, wouldExceedSum, minCharge);
            return canCharge;
        }
        return -1;
    }

    public static void recordMoney(int money, String openid) {
        // Zero or negative amounts, and an empty openid, are dropped without touching the counter.
        if (money <= 0) {
            return;
        }
        if (TextUtils.isEmpty(openid)) {
            return;
        }
        // Counter first, so queryChargeableMoney sees this amount before the async save completes.
        moneyTotal += money;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        LimitBean limitBean = new LimitBean();
        String currentDay = sdf.format(new Date());
        limitBean.setDate(currentDay);
        limitBean.setMoney(money);
        limitBean.setOpenId(openid);
        LimitDbHelper.save(limitBean);
    }
}
