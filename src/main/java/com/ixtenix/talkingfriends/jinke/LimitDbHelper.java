/*
 * Keeps per-user daily totals of game time and money in memory, read from the LitePal table
 * limitbean, and saves new records to it on a background pool. loadGameTime and loadMoney take the
 * longest statPeriodDay among the rules. They sum each date over that many days back from today
 * and rebuild the matching map, keyed by days ago. sumGameTime and sumMoney then add up the first
 * N days of those maps. Loads and saves both go through the shared executor, so callers get no
 * completion signal and tasks run in no set order.
 */
package com.ixtenix.talkingfriends.jinke;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.ixtenix.talkingfriends.jinke.limitrule.LimitRule;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

public final class LimitDbHelper {

    /**
     * Queries and saves run off the caller's thread, so a sum taken right after a load may still
     * see the previous values, or part of the new ones. The maps are safe to read meanwhile.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * game time per day, indexed by days ago.
     */
    private static final Map<Integer, Integer> gameTimeMap = new ConcurrentHashMap<>();

    /**
     * Money per day, keyed like gameTimeMap: 0 is today, 1 is yesterday.
     */
    private static final Map<Integer, Integer> moneyMap = new ConcurrentHashMap<>();

    /**
     * query gametime map.
     *
     * @param limitRules limitrules
     */
    public static void loadGameTime(List<LimitRule> limitRules, String openId) {
        // A null rule list or an empty openId leaves the map as it was, holding whatever an
        // earlier load put there.
        if (limitRules == null || TextUtils.isEmpty(openId)) {
            return;
        }
        queryDB(limitRules, openId, "gametime", gameTimeMap);
    }

    /**
     * query money map.
     *
     * @param limitRules limitRules
     */
    public static void loadMoney(List<LimitRule> limitRules, String openId) {
        if (limitRules == null || TextUtils.isEmpty(openId)) {
            return;
        }
        queryDB(limitRules, openId, "money", moneyMap);
    }

    private static void queryDB(List<LimitRule> limitRules, final String openId, final String column,
        final Map<Integer, Integer> map) {
        // Starts at the lowest int, so an empty rule list stays negative and returns below without
        // a query.
        int maxday = Integer.MIN_VALUE;
        //找出规则里最长的时间段
        for (LimitRule limitRule: limitRules) {
            if (limitRule.statPeriodDay > maxday) {
                maxday = limitRule.statPeriodDay;
            }
        }

        Log.d("LIBADS_LimitUtils", "找出最长的时间段:  " + maxday);
        if (maxday < 0) {
            return;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        final Date date = new Date();
        String currentDay = sdf.format(date);
        //从最新的一个开始查
        final List<String> dateList = new ArrayList<>();
        dateList.add(currentDay);
        // A date's position in dateList equals its days-ago key. For maxday 3 the list is today,
        // yesterday and two days back; maxday 0 or 1 gives only today.
        for (int i = 1; i < maxday; i++) {
            // 24L forces long math: one day is 86,400,000 ms, taken i times off the current
            // instant.
            dateList.add(sdf.format(new Date(date.getTime() - (24L * 1000 * 3600) * i)));
        }
        //查询
        Log.d("LIBADS_LimitUtils", "queryDBAgoDays: sql:");
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append("date").append(", ").append("sum(").append(column).append(") as alltime")
            .append(" from ").append("limitbean")
            .append(" where ").append("openid").append(" = ?")
            .append(" and ").append("date").append(" in (");
        // Dates go in as quoted yyyyMMdd literals; only openId is bound to the ? placeholder.
        for(int i = 0; i < dateList.size(); i++) {
            sb.append("'").append(dateList.get(i)).append("'");
            if (i != dateList.size() - 1) {
                sb.append(", ");
            }
        }
        sb.append(") group by ").append("date");
        final String sql = sb.toString();
        executor.execute(new Runnable() {
            @Override public void run() {
                Cursor cursor = LitePal.findBySQL(sql, openId);
                // Clearing first drops keys from an earlier, possibly longer, load.
                map.clear();
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex("date");
                    int alltime = cursor.getColumnIndex("alltime");
                    do {
                        String day = cursor.getString(idx);
                        int time = cursor.getInt(alltime);
                        int index = dateList.indexOf(day);
                        map.put(index, time);
                    } while (cursor.moveToNext());
                }
                if (cursor != null) {
                    cursor.close();
                }
                // Days with no rows get 0, so afterwards every key from 0 to dateList.size()-1 is
                // present.
                for (int i = 0; i < dateList.size(); i++) {
                    if (map.get(i) == null) {
                        map.put(i, 0);
                    }
                }
                Log.d("LIBADS_LimitUtils", "queryDBAgoDays: success:" + map);
            }
        });
    }

    /**
     * Returns at once. The save runs later on the executor, and its result is not checked, so a
     * query started right after may not see this row.
     */
    public static void save(final LitePalSupport object) {
        executor.execute(new Runnable() {
            @Override public void run() {
                object.save();
            }
        });
    }

    /**
     * Adds days 0 to day-1 and counts missing keys as 0; day 0 or less gives 0. With map {0:30,
     * 1:20, 2:10}, sumGameTime(2) is 50.
     */
    public static int sumGameTime(int day) {
        int total = 0;
        for (int i = 0; i < day; i++) {
            Integer value = gameTimeMap.get(i);
            if (value == null) {
                value = 0;
            }
            total += value;
        }
        return total;
    }

    /**
     * Same walk as sumGameTime, over moneyMap.
     */
    public static int sumMoney(int day) {
        int total = 0;
        for (int i = 0; i < day; i++) {
            Integer value = moneyMap.get(i);
            if (value == null) {
                value = 0;
            }
            total += value;
        }
        return total;
    }
}
