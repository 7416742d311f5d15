/*
 * Checks the game-time and money limits against rows saved through LitePal. Each test saves dated
 * LimitBean rows, loads one user's rows for a list of rules, and waits with await until the sums
 * appear. It then asserts what VerifyLimitHelper allows. setUp clears the helper's counters and
 * holiday mode first, because that state outlives a single test.
 */
package com.ixtenix.talkingfriends.jinke;

import static com.quanorix.InitializationTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtenix.talkingfriends.jinke.limitrule.LimitRule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The limit rules over the recorded history (LitePal is set up by the start: limits are on).
 */
@RunWith(RobolectricTestRunner.class)
public class LimitRulesTest {
    /**
     * Collects one line per queryChargeableMoney callback, holding the code, the allowed amount,
     * the period in days and the total limit; paid is left out of the line.
     */
    private final List<String> callbacks = new ArrayList<>();

    @Before
    public void setUp() {
        VerifyLimitHelper.resetCounters();
        VerifyLimitHelper.disableHoliday();
    }

    private static void row(String openId, int daysAgo, int gameTime, int money) {
        LimitBean bean = new LimitBean();
        // The long multiplier matters here: 40 days is 3,456,000,000 ms, which is past the int
        // range, so an int product would wrap and give a wrong date.
        bean.setDate(new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        bean.setGameTime(gameTime);
        bean.setMoney(money);
        bean.setOpenId(openId);
        assertTrue(bean.save());
    }

    private static LimitRule rule(int days, int limit) {
        LimitRule rule = new LimitRule();
        rule.statPeriodDay = days;
        rule.totalLimit = limit;
        return rule;
    }

    @Test
    public void gameTimeWindowsAndHoliday() throws Exception {
        row("u1", 0, 100, 0);
        row("u1", 2, 200, 0);
        row("u1", 20, 400, 0);
        row("u2", 0, 800, 0);
        List<LimitRule> threeDays = List.of(rule(3, 350));
        // Rows are loaded for u1 only, so u2's 800 never reaches the sums. Over 30 days the sum is
        // 100+200+400 = 700, over 3 days it is 100+200 = 300 because the 20-day row drops out, and
        // over 1 day it is only today's 100.
        LimitDbHelper.loadGameTime(List.of(rule(30, 5000), threeDays.get(0)), "u1");
        await(() -> LimitDbHelper.sumGameTime(30) == 700);
        assertEquals(100, LimitDbHelper.sumGameTime(1));
        assertEquals(300, LimitDbHelper.sumGameTime(3));
        // With 300 already in the 3-day window, the test expects false for 50 more (a total of
        // 350, the limit) and true for 1 more.
        assertFalse(VerifyLimitHelper.verifyGameTime("u1", 50, threeDays));
        assertTrue(VerifyLimitHelper.verifyGameTime("u1", 1, threeDays));
        // A holiday checks today alone against its own limit: 100 + 51 played now.
        VerifyLimitHelper.enableHoliday(200);
        assertFalse(VerifyLimitHelper.verifyGameTime("u1", 49, threeDays));
        assertTrue(VerifyLimitHelper.verifyGameTime("u1", 1, threeDays));
    }

    private int query(int single, int cost, List<LimitRule> rules) {
        return VerifyLimitHelper.queryChargeableMoney(single, cost, rules,
                (code, can, days, total, paid) -> callbacks.add(code + " " + can + " " + days + " " + total));
    }

    @Test
    public void chargeableMoney() throws Exception {
        row("u3", 1, 0, 15000);
        row("u3", 40, 0, 9000);
        List<LimitRule> month = List.of(rule(30, 20000));
        LimitDbHelper.loadMoney(month, "u3");
        // sumMoney(30) settles at 15000 because the 9000 row from 40 days ago lies outside the
        // 30-day window.
        await(() -> LimitDbHelper.sumMoney(30) == 15000);
        // The remaining allowance is 20000 - 15000 = 5000. The test expects -1 for a 5000 request
        // and 5000 for a 10000 request costing 6000. With no rule at all it expects
        // Integer.MAX_VALUE.
        assertEquals(-1, query(5000, 5000, month));
        assertEquals(5000, query(10000, 6000, month));
        assertEquals(Integer.MAX_VALUE, query(5000, 5001, new ArrayList<>()));
        VerifyLimitHelper.recordMoney(5000, "u3");
        // recordMoney adds 5000, which brings the month to 20000, so nothing is left and the
        // result is 0.
        assertEquals(0, query(10000, 1, month));
        // The four queries give three callbacks, and the query with empty rules reports both days
        // and total as 0.
        assertEquals(List.of("0 5000 30 20000", "0 5000 0 0", "0 0 30 20000"), callbacks);
    }
}
