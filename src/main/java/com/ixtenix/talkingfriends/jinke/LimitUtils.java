/*
 * Gates play time and top-ups by real-name status and age. It uses server switches and rules that
 * it keeps in a shared preferences file named "limit". init must run first: it supplies the
 * Activity behind getSP, counts launches and prunes old LimitBean rows. checkIsVerify and the
 * verification listeners pass server JSON to parseUsercenterJson, which stores verify, age and the
 * two switches, then rebuilds the play-time and charge rule lists that VerifyLimitHelper and
 * LimitDbHelper work from. onResume, onPause and the 60-second timer turn elapsed seconds into
 * records, and the resulting flags drive showIDCardView's dialogs, while allowToCharge checks each
 * top-up.
 */
package com.ixtenix.talkingfriends.jinke;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.quanorix.Initialization;
import com.quanorix.listener.IsVerificationResultListener;
import com.quanorix.listener.ThirdVerificationResultListener;
import com.quanorix.listener.VerificationResultListener;
import com.ixtenix.talkingfriends.jinke.limitrule.LimitRule;
import com.ixtenix.talkingfriends.jinke.listener.CanCahrgeMoneyCallback;
import com.ixtenix.talkingfriends.jinke.listener.ChannnelVerificationCallBack;
import com.ixtenix.talkingfriends.jinke.listener.IsVerificationCallBack;
import com.ixtenix.talkingfriends.jinke.listener.LimitMoneyListener;
import com.ixtenix.talkingfriends.jinke.listener.LoaderIsVerifyListener;
import com.ixtenix.talkingfriends.jinke.listener.VerificationResultCallBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

/**
 * Used as a process-wide singleton. In-memory state (openId, rule lists, counting flags) sits
 * beside values that are read back from preferences on every check, so verify, age and the server
 * switches always come from preferences rather than from fields.
 */
public class LimitUtils {
    private static final String TAG = "LIBADS_LimitUtils";

    public static final String tips_button_cancle = "取消";
    public static final String tips_button_bind = "前往绑定";
    private static final String tips_button_entergame = "进入游戏";
    public static final String tips_button_confrim = "确认";
    public static final String tips_button_tomorrow = "知道了";

    private static final String tips_login = "防沉迷提示";
    private static final String tips_login_content = "游客体验时间结束，请前往实名认证。";
    private static final String tips_login_content_finishgame = "按国家规定，当天游戏时长已达到上限，请明天再继续游戏。";
    /**
     * Takes two %s values, filled with the end hour and then the start hour of the allowed window,
     * so the default window prints 22 first and 8 second.
     */
    private static final String tips_login_content_rest = "因未满18周岁，晚上 %s 点 - 早上 %s 点暂时不能进行游戏。";
    public static final String tips_name = "前往实名";
    private static final String tips_content_success = "实名认证成功";
    private static final String tips_bind_phone_title = "账号提示";
    private static final String tips_bind_phone = "游客模式无法保障账号安全，容易丢失数据，请前往绑定账号。";

    private static final String tips_charge_title = "无法充值";
    private static final String tips_charge_content_visitor = "游客模式下无法进行充值，请前往实名认证。";
    private static final String tips_charge_content_8 = "按国家规定，未满8周岁的玩家暂时不能充值。";
    /**
     * Each over-limit message takes the single-charge cap, the period in days and the period
     * total, with both amounts already divided by 100; the last variant also takes the age first.
     */
    private static final String tips_charge_content_16 = "超过限额， 8-16 周岁的用户，每次充值不得超过 %s 元，%s 天累计充值不得超过 %s 元。";
    private static final String tips_charge_content_18 = "超过限额，16-18周岁的用户，每次充值不得超过 %s 元，%s 天累计充值不得超过 %s 元。";
    private static final String tips_charge_content_7 = "超过限额，%s 周岁的用户，每次充值不得超过 %s 元，%s 天累计充值不得超过 %s 元。";

    private static final String toast_already_verify = "您的设备实名信息已存在金科游戏平台实名库，目前可以正常进行体验";


    private static LimitUtils instance;
    private SharedPreferences sp;

    /**
     * Rebuilt by every parseUsercenterJson and null before the first status, which makes
     * updateTodayGameTime discard time until then. Time rules hold seconds and charge rules hold
     * hundredths.
     */
    private List<LimitRule> gameTimeLimitList;
    private List<LimitRule> gameChargeLimitList;

    /**
     * One shared background thread runs the timer, and each call to scheduleTimeStart adds another
     * periodic task to it.
     */
    private static final ScheduledExecutorService excutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Defaults used when the server sends no rule array. visitorTime, childTime and holidayTime
     * are minutes and are multiplied by 60 into seconds, while day, childDay and child_month are
     * period lengths in days.
     */
    private int visitorTime = 60;
    private int day = 15;
    private int childTime = 90;
    private int childDay = 1;
    private int holidayTime = 180;
    private LimitTipsDialog dialog;
    private Activity mActivity;
    private long startTime;
    /**
     * Default charge caps in hundredths of the currency unit, the same scale as maxSingleAmount,
     * which multiplies server values by 100; 5000 prints as 50 in the messages after dividing by
     * 100.
     */
    private int child8_16Money_single = 5000;
    private int child8_16Money_month = 20000;
    private int child_month = 30;
    private int child16_18Money_single = 10000;
    private int child16_18Money_month = 40000;
    /**
     * Set by initData, setData and parseUsercenterJson; updateTodayGameTime uses them to pick
     * which of the two game-time flags to raise.
     */
    private boolean isVisotor;
    private boolean isAdults;
    /**
     * Channels for which init stores isChannelVerfy, which makes showVerifyView call the host's
     * ChannelVerifyInterface instead of the SDK's own verify screen.
     */
    private List<String> channelList = Arrays.asList("oppo", "opposingle", "meizu", "huawei", "huaweisingle",
            "samsungonline", "samsung", "360", "baidusingle", "htcsingle");
    private ChannelVerifyInterface channelVerifyInterface;
    private String mOpenId;
    /**
     * The minors' allowed play window as seconds since midnight, inclusive at both ends. The
     * defaults are 28800 and 79200, and parseUsercenterJson may replace both from
     * underage_service_time.
     */
    private int underageStartTimeSec = 8 * 3600;
    private int underageEndTimeSec = 22 * 3600;

    /**
     * Per-charge cap in hundredths. -1 means not yet set, and while it stays -1 allowToCharge
     * skips the helper query for minors.
     */
    private int maxSingleAmount = -1;
    private LoaderIsVerifyListener loaderIsVerifyListener;

    private LimitMoneyListener limitMoneyListener;

    /**
     * shouldCountTime gates both the timer's check and onPause's recording. isPaused lets
     * parseUsercenterJson avoid turning counting back on while the app is in the background.
     */
    private boolean shouldCountTime = false;
    private boolean isPaused = false;
    /**
     * Set by accountType(). The value 1 makes a successful verification show the bind-account
     * prompt instead of the success dialog.
     */
    private int accountType = -1;

    /**
     * Creates the single instance lazily on the first call; the timer task and several helpers
     * below reach it through this method.
     */
    public static LimitUtils getInstance() {
        if (instance == null) {
            instance = new LimitUtils();
        }
        return instance;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    /**
     * Must run before any method that touches preferences, because getSP builds them from this
     * Activity. The launch counter it increments is read by parseUsercenterJson, which shows the
     * already-verified toast only while the counter equals 1.
     */
    public void init(Activity context, String channel) {
        this.mActivity = context;

        // A channel missing from the list leaves any flag stored by an earlier launch unchanged,
        // since nothing here writes false.
        if (channelList.contains(channel)) {
            getSP().edit().putBoolean("isChannelVerfy", true).apply();
            Log.d(TAG, "---进行渠道实名");
        }
        int startTimes = getSP().getInt("startTimes", 0);
        getSP().edit().putInt("startTimes", ++startTimes).apply();
        initData();
        deleteMothAgoData();
    }

    /**
     * The first run comes after 10 seconds and then one every 60. Each run calls isShowIDCardView,
     * which also flushes the elapsed play time through onGameTimeEnd, and calls showIDCardView
     * only when that returns true.
     */
    public void scheduleTimeStart() {
        excutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "定时器执行计时: ");
                if (getInstance().isShowIDCardView()) {
                    getInstance().showIDCardView();
                }
            }
        }, 10, 60, TimeUnit.SECONDS);
    }

    /**
     * Only raises flags from stored state: no stored verify marks a visitor, and a stored age of
     * 18 or more marks an adult. The -99 default keeps a missing age from counting as adult, and
     * neither flag is cleared here.
     */
    private void initData() {
        boolean isverify = getSP().getBoolean("verify", false);
        int age = getSP().getInt("age", -99);
        Log.d(TAG, "初始化: " + isverify + " " + age + " version 1.10");
        if (!isverify) {
            isVisotor = true;
        }

        if (age >= 18) {
            isAdults = true;
        }
    }

    public void setData(boolean isVisotor, boolean isAdults) {
        this.isVisotor = isVisotor;
        this.isAdults = isAdults;
    }

    /**
     * Measures whole seconds since startTime, records them, then restarts the clock so the next
     * call counts only new time. For example, onResume at t and the timer at t+70 seconds record
     * 70. A call 2 seconds or less after the previous one records nothing but still resets
     * startTime, so that sliver is dropped.
     */
    public synchronized void onGameTimeEnd() {
        int time = (int) ((System.currentTimeMillis() - startTime) / 1000);
        Log.d(TAG, "单次时长:  " + time);
        if (time > 2) {
            updateTodayGameTime(time);
        }
        startTime = System.currentTimeMillis();
    }


    /**
     * Needs a logged-in openId and a rule list from parseUsercenterJson, and discards the time
     * otherwise. When VerifyLimitHelper.verifyGameTime returns true, the matching stored flag is
     * raised: childHasGameTime for a verified minor and visitorHasGameTime for a visitor. An adult
     * raises neither.
     */
    private void updateTodayGameTime(int time) {
        if (TextUtils.isEmpty(mOpenId) || gameTimeLimitList == null) return;
        boolean gameTime = VerifyLimitHelper.verifyGameTime(mOpenId, time, gameTimeLimitList);

        if (gameTime && !isAdults && !isVisotor) {
            getSP().edit().putBoolean("childHasGameTime", true).apply();
        }
        if (gameTime && isVisotor && !isAdults) {
            getSP().edit().putBoolean("visitorHasGameTime", true).apply();
        }
    }

    /**
     * Cached after the first call. Calling it before init leaves mActivity null, and the call then
     * throws.
     */
    public SharedPreferences getSP() {
        if (sp == null) {
            sp = mActivity.getSharedPreferences("limit", Context.MODE_PRIVATE);
        }
        return sp;
    }

    /**
     * Removes stored LimitBean rows dated earlier than one month and three days ago. The yyyyMMdd
     * form is fixed width, so comparing the strings orders them the same way as the dates. The
     * delete is issued only after an async query finds at least one such row.
     */
    private void deleteMothAgoData() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // 一个月零三天之前的日期
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, -1);
        calendar.add(Calendar.DATE, -3);
        Date date = calendar.getTime();
        String condition = format.format(date);

        Log.d(TAG, "删除condition: " + condition);

        LitePal.where("date < ? ", condition).findAsync(LimitBean.class).listen(new FindMultiCallback<LimitBean>() {
            @Override
            public void onFinish(List<LimitBean> limitBeans) {
                Log.d(TAG, "limitBeans: " + limitBeans.size());
                if (limitBeans.size() > 0) {
                    LitePal.deleteAllAsync(LimitBean.class, "date < ?", condition).listen(new UpdateOrDeleteCallback() {
                        @Override
                        public void onFinish(int rowsAffected) {
                            Log.d(TAG, "删除数据是否成功: " + rowsAffected);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the dialog that matches the current state. With limits off, a verified user sees
     * nothing and an unverified one goes straight to showVerifyView. With limits on, an adult sees
     * nothing, a verified minor sees the daily-limit or rest-hours message, and a visitor sees the
     * time-over message once visitorHasGameTime is set. Each of these three dialogs also stops
     * counting.
     */
    public void showIDCardView() {
        if (!isVerificationOpen()) return;

        SharedPreferences sp = getSP();
        // Formatting and then splitting on "-" yields year, month, day, hour and minute, so index
        // 3 is the 24-hour hour and index 4 is the minute.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINESE);
        //创建一个Date实例
        Date date = new Date();
        //使用SimpleDateFormat的format()方法格式化Date
        String time = simpleDateFormat.format(date);

        String[] times = time.split("-");
        int hour = Integer.parseInt(times[3]);//24小时制
        int minute = Integer.parseInt(times[4]);


        // A missing age reads as 0 here, so a verified user with no stored age is treated as a
        // minor.
        int age = sp.getInt("age", 0);
        boolean isverify = sp.getBoolean("verify", false);
        boolean visitorHasGameTime = sp.getBoolean("visitorHasGameTime", false);
        boolean childHasGameTime = sp.getBoolean("childHasGameTime", false);

        Log.d(TAG, "showIDCardView: " + isverify + " " + age + " " + visitorHasGameTime + " " + childHasGameTime);


        if (isVerificationOpen() && !isLimitOpen() && isverify) {
            return;
        } else if (isVerificationOpen() && !isLimitOpen() && !isverify) {
            showVerifyView();
        } else if (isVerificationOpen() && isLimitOpen()) {
            if (isverify) {
                if (age < 18) {
                    if (childHasGameTime) {
                        startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content_finishgame, true, tips_button_tomorrow);
                        sendEventId(188);
                        setShouldCountTime(false);
                    } else {
                        // Seconds are dropped, so the check is minute-precise. At 22:30 the value
                        // is 22*3600+30*60 = 81000, above the default 79200, so the rest message
                        // shows. At 22:00 it equals 79200 and play is still allowed.
                        int timeSec = hour * 3600 + minute * 60;

                        if (timeSec >= underageStartTimeSec && timeSec <= underageEndTimeSec) {
                            return;
                        }
                        int startHour = underageStartTimeSec / 3600;
                        int startMin = underageStartTimeSec % 3600 / 60;

                        int endHour = underageEndTimeSec / 3600;
                        int endMin = underageEndTimeSec % 3600 / 60;


                        Log.d(TAG, "未成年人" + startHour + "点:" + startMin + "分---" + endHour + "点:" + endMin + "分不能游戏");
                        // The rest message takes the end hour first and the start hour second, to
                        // match its evening-to-morning wording; the window's minutes are only
                        // logged.
                        startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, String.format(tips_login_content_rest, endHour, startHour), true, tips_button_tomorrow);
                        sendEventId(188);
                        setShouldCountTime(false);
                    }
                }
            } else if (visitorHasGameTime) {
                startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content, true, tips_name);
                sendEventId(189);
                setShouldCountTime(false);
            }
        }
    }

    /**
     * Makes the same decision as showIDCardView but returns it, so the timer shows a dialog only
     * when one is due. Returns false without a logged-in openId or while counting is off. It calls
     * onGameTimeEnd first, so the flags it reads include the time played up to now.
     */
    public boolean isShowIDCardView() {
        if (!isVerificationOpen()) return false;
        if (TextUtils.isEmpty(mOpenId) || !shouldCountTime) return false;

        onGameTimeEnd();
        SharedPreferences sp = getSP();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINESE);
        //创建一个Date实例
        Date date = new Date();
        //使用SimpleDateFormat的format()方法格式化Date
        String time = simpleDateFormat.format(date);

        String[] times = time.split("-");
        int hour = Integer.parseInt(times[3]);//24小时制
        int minute = Integer.parseInt(times[4]);


        boolean isverify = sp.getBoolean("verify", false);
        int age = sp.getInt("age", 0);
        boolean visitorHasGameTime = sp.getBoolean("visitorHasGameTime", false);
        boolean childHasGameTime = sp.getBoolean("childHasGameTime", false);

        Log.d(TAG, "isShowIDCardView: " + isverify + " " + age + " " + visitorHasGameTime + " " + childHasGameTime);

        // Unlike showIDCardView, an unverified user with limits off is reported only after
        // visitorHasGameTime is set. With limits off the later branch cannot match, so every other
        // case returns false.
        if (isVerificationOpen() && !isLimitOpen() && isverify) {
            return false;
        } else if (isVerificationOpen() && !isLimitOpen() && !isverify) {
            if (visitorHasGameTime) {
                return true;
            }
        }
        Log.d(TAG, "isShowIDCardView enter 3: " + isverify + " " + age + " " + visitorHasGameTime + " " + childHasGameTime);

        if (isVerificationOpen() && isLimitOpen()) {
            if (isverify) {
                if (age < 18) {
                    if (childHasGameTime) {
                        return true;
                    } else {
                        int timeSec = hour * 3600 + minute * 60;

                        Log.d(TAG, "nowSec:" + timeSec + "  " + underageEndTimeSec + "  " + underageStartTimeSec);

                        // The same inclusive window test as showIDCardView, inverted: it returns
                        // true outside the range.
                        if (timeSec < underageStartTimeSec || timeSec > underageEndTimeSec) {
                            Log.d(TAG, "未成年人" + underageEndTimeSec / 3600 + "点-" + underageStartTimeSec / 3600 + "点不能游戏");
                            return true;
                        }
                    }
                }
            } else if (visitorHasGameTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Performs an immediate check outside the timer; the check also records the elapsed time.
     */
    public void showTipView() {
        if (isShowIDCardView()) {
            showIDCardView();
        }
    }

    /**
     * All three overloads post to the UI thread and reuse one dialog. A dialog that is already
     * showing is dismissed first so the new text replaces it, and nothing happens if init never
     * ran.
     */
    public void startActivity(String title, String content, boolean isOne, String oneButton) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startActivity: " + dialog);
                if (dialog == null) {
                    dialog = new LimitTipsDialog(mActivity);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!dialog.isShowing()) {
                    dialog.setTitleText(title).setMessageText(content).setConfirmState(oneButton, isOne).show();
                }
            }
        });
    }


    /**
     * Also stores code and changeMoney on the dialog's limitCode and chargeMoney fields before
     * showing it.
     */
    public void startActivity(int code, int changeMoney, String title, String content, boolean isOne, String oneButton) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startActivity: " + dialog);
                if (dialog == null) {
                    dialog = new LimitTipsDialog(mActivity);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!dialog.isShowing()) {
                    dialog.limitCode = code;
                    dialog.chargeMoney = changeMoney;
                    dialog.setTitleText(title).setMessageText(content).setConfirmState(oneButton, isOne).show();
                }
            }
        });
    }


    /**
     * Sets both button captions as well, writing the stored text and the button itself so the
     * labels change at once. Callers here pass -1 for time tips, 1003 when charging is refused,
     * and 1002 with the allowed amount when a charge exceeds the limits.
     */
    public void startActivity(int code, int changeMoney, String leftButton, String rightButton, String title, String content, boolean isOne, String oneButton) {
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startActivity: " + dialog);
                if (dialog == null) {
                    dialog = new LimitTipsDialog(mActivity);
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!dialog.isShowing()) {
                    dialog.limitCode = code;
                    dialog.chargeMoney = changeMoney;
                    dialog.cancelText = leftButton;
                    dialog.cancelButton.setText(leftButton);
                    dialog.realNameText = rightButton;
                    dialog.realNameButton.setText(rightButton);
                    dialog.setTitleText(title).setMessageText(content).setConfirmState(oneButton, isOne).show();
                }
            }
        });
    }

    /**
     * Opens the SDK's verify screen only for a user not stored as verified; the result arrives in
     * verificationResultListener.
     */
    public void showJinkeIDCardView() {
        boolean isverify = getSP().getBoolean("verify", false);

        Log.d(TAG, "showJinkeIDCardView:  " + isverify);

        if (!isverify) {
            Initialization.startVerifyActivity();
            Initialization.setVerificationResultListener(verificationResultListener);
        }
    }


    /**
     * Receives the result of the SDK verify screen. On success the payload is marked verified and
     * verification-open, then run through parseUsercenterJson, so stored state and rules are
     * updated before the host callback and the follow-up dialog.
     */
    private VerificationResultListener verificationResultListener = new VerificationResultListener() {
        @Override
        public void onSuccess(String s) {
            try {
                sendEventId(190);
                JSONObject jsonObject = new JSONObject(s);
                jsonObject.put("verification_open", true);
                jsonObject.put("verified", true);
                parseUsercenterJson(jsonObject.toString());

                if (mVerificationResultCallBack != null) {
                    mVerificationResultCallBack.onSuccess(s);
                }
                if (accountType == 1) {
                    startActivity(-1, -1, tips_button_cancle, tips_button_bind, tips_bind_phone_title, tips_bind_phone, false, tips_name);
                } else {
                    startActivity(-1, -1, tips_button_cancle, tips_name, tips_name, tips_content_success, true, tips_button_entergame);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String s, int i) {
            Log.d(TAG, "验证失败:  " + s + "  " + i);
            // A failed attempt puts the user back in visitor state, then re-shows the prompt that
            // was last open. The static dialog title separates a login tip from a charge refusal,
            // and a refusal is reported to the host through setLimitMoney with code 1003.
            setData(true, false);

            if (LimitTipsDialog.title.equals(tips_login)) {
                startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content, true, tips_name);
            } else {
                setLimitMoney(1003, 0);
            }

            if (mVerificationResultCallBack != null) {
                mVerificationResultCallBack.onFail(s, i);
            }
        }
    };

    /**
     * Records a completed charge for the current openId, but only for a minor and only with both
     * switches on. A missing age reads as 0 and so counts as a minor.
     */
    public void updateMothTotalMoney(int money) {
        if (!isVerificationOpen()) return;
        if (isVerificationOpen() && !isLimitOpen()) return;

        int age = getSP().getInt("age", 0);

        if (isVerificationOpen() && isLimitOpen() && age < 18) {
            VerifyLimitHelper.recordMoney(money, mOpenId);
        }
    }

    /**
     * Returns true, allowing the charge, when either switch is off or the user is an adult. An
     * unverified user, or any age under 8 with no charge rules, gets a refusal dialog and false.
     * Other ages 0 to 17 with maxSingleAmount set are checked by
     * VerifyLimitHelper.queryChargeableMoney. A negative age with rules, or a minor with
     * maxSingleAmount still -1, falls through to true.
     */
    public boolean allowToCharge(int money) {
        if (!isVerificationOpen()) {
            Log.d(TAG, "---后台已关闭实名-- ");
            return true;
        } else if (isVerificationOpen() && !isLimitOpen()) {
            Log.d(TAG, "---后台开启实名，关闭防沉迷--- ");
            return true;
        } else if (isVerificationOpen() && isLimitOpen()) {
            Log.d(TAG, "---后台开启实名，开启防沉迷--- ");
            SharedPreferences sp = getSP();

            int age = sp.getInt("age", 0);
            boolean isverify = sp.getBoolean("verify", false);
            if (!isverify) {
                startActivity(1003, 0, tips_button_cancle, tips_name, tips_charge_title, tips_charge_content_visitor, false, tips_name);
                sendEventId(187);
                sendEventId(189);
                return false;
            } else if (age < 8 && (gameChargeLimitList == null || gameChargeLimitList.size() == 0)) {
                startActivity(1003, 0, tips_button_cancle, tips_name, tips_charge_title, tips_charge_content_8, true, tips_button_confrim);
                sendEventId(187);
                return false;
            } else if (age >= 0 && age < 18 && maxSingleAmount != -1) {
                // money and maxSingleAmount are in hundredths. The callback shows the over-limit
                // dialog only when its own code is 0, while the method returns true only when the
                // returned code is negative.
                int code = VerifyLimitHelper.queryChargeableMoney(maxSingleAmount, money, gameChargeLimitList, new CanCahrgeMoneyCallback() {
                    @Override
                    public void canCahrgeMoney(int code, int canCahrgeMoney, int totalDays, int totalMoney, int singleMoney) {
                        Log.d(TAG, "---code: " + code + " --允许充值额：" + canCahrgeMoney + " --周期天： " + totalDays + " --周期允许总额： " + totalMoney + " --历史已充值额: " + singleMoney);

                        if (code == 0) {
                            int iMaxSingleAmount;
                            int iMaxDayAmount;
                            // A lone rule is checked directly when the callback's totals are both
                            // 0. If that rule's period and limit are also 0, no amount can be
                            // charged, so the under-8 refusal is shown instead.
                            if (gameChargeLimitList.size() == 1 && totalDays == 0 && totalMoney == 0) {
                                iMaxSingleAmount = gameChargeLimitList.get(0).statPeriodDay;
                                iMaxDayAmount = gameChargeLimitList.get(0).totalLimit;
                                if (iMaxSingleAmount == 0 && iMaxDayAmount == 0) {
                                    startActivity(1003, 0, tips_button_cancle, tips_name, tips_charge_title, tips_charge_content_8, true, tips_button_confrim);
                                    sendEventId(187);
                                    return;
                                }
                            }
                            Log.d(TAG, "---canChargeMoney--- ");

                            // 回调未给出周期天数和总额时，取充值限制列表中的值
                            if (gameChargeLimitList.size() > 0 && totalDays == 0 && totalMoney == 0) {
                                // The loop overwrites on every pass, so the last rule's period and
                                // total end up in the message. For example, one default rule of 30
                                // days and 20000 prints 30 days and 200 after dividing by 100.
                                for (LimitRule l : gameChargeLimitList) {
                                    totalDays = l.statPeriodDay;
                                    totalMoney = l.totalLimit;
                                }
                            }

                            if (age >= 8 && age < 16) {
                                startActivity(1002, canCahrgeMoney, tips_button_cancle, tips_name, tips_charge_title, String.format(tips_charge_content_16, maxSingleAmount / 100, totalDays, totalMoney / 100), true, tips_button_confrim);
                            } else if (age >= 16 && age < 18) {
                                startActivity(1002, canCahrgeMoney, tips_button_cancle, tips_name, tips_charge_title, String.format(tips_charge_content_18, maxSingleAmount / 100, totalDays, totalMoney / 100), true, tips_button_confrim);
                            } else {
                                // Reached by ages 0 to 7 that have charge rules, which is why this
                                // message also names the age.
                                startActivity(1002, canCahrgeMoney, tips_button_cancle, tips_name, tips_charge_title, String.format(tips_charge_content_7, age, maxSingleAmount / 100, totalDays, totalMoney / 100), true, tips_button_confrim);
                            }

                            sendEventId(187);
                        }
                    }
                });

                return code < 0;

            }
        }
        return true;
    }

    /**
     * Called on login. Stores the openId that time and money records are keyed by, turns counting
     * on, clears the helper's counters and asks the SDK for the user's status, whose reply goes to
     * isVerificationResultListener.
     */
    public void checkIsVerify(String mOpenId) {
        this.mOpenId = mOpenId;
        shouldCountTime = true;
        VerifyLimitHelper.resetCounters();
        Initialization.isRealNameVerification();
        Initialization.setIsVerificationResultListener(isVerificationResultListener);
    }

    public void accountType(int accountType) {
        Log.d(TAG, "accountType: " + accountType);
        this.accountType = accountType;
    }

    /**
     * Only a successful status reply is applied; a failed request just logs and leaves the stored
     * state as it was.
     */
    private IsVerificationResultListener isVerificationResultListener = new IsVerificationResultListener() {
        @Override
        public void onSuccess(String s) {
            parseUsercenterJson(s);
        }

        @Override
        public void onFail(String s, int i) {
            Log.d(TAG, "onFail: " + s + " " + i);
        }
    };

    private void parseUsercenterJson(String data) {
        Log.d(TAG, "实名验证成功:  " + data);
        // A status that arrives in the background leaves counting to the next onResume.
        setShouldCountTime(!isPaused);

        // Both game-time flags are cleared for every new status, so a dialog appears again only
        // after updateTodayGameTime raises a flag anew. verify, verificationOpen and limitOpen are
        // read only when the payload has a code, and verify is stored only when that code is 0.
        // The method ends by resetting counters and reloading stored time and money for the
        // openId, even after a JSON error.
        getSP().edit().putBoolean("visitorHasGameTime", false).putBoolean("childHasGameTime", false).apply();
        try {
            SharedPreferences.Editor edit = getSP().edit();
            JSONObject js = new JSONObject(data);
            int age = 0;

            boolean isVerify = false;
            boolean verificationOpen = false;
            if (js.has("code")) {
                int code = js.getInt("code");

                if (js.has("verified")) {
                    isVerify = js.getBoolean("verified");
                    if (code == 0) {
                        edit.putBoolean("verify", isVerify);
                    }
                }
                if (js.has("verification_open")) {
                    verificationOpen = js.getBoolean("verification_open");
                    edit.putBoolean("verificationOpen", verificationOpen);
                }
                if (js.has("limit_open")) {
                    boolean limitOpen = js.getBoolean("limit_open");
                    edit.putBoolean("limitOpen", limitOpen);
                }
            }

            if (js.has("age")) {
                age = js.getInt("age");
                edit.putInt("age", age);
            }

            // isVerify stays false unless the payload carries verified, so a payload without code
            // leaves the user a visitor in memory.
            if (isVerify) {
                if (age >= 18) {
                    setData(false, true);
                } else {
                    setData(false, false);
                }
                edit.putBoolean("visitorHasGameTime", false);

                // The toast appears only while the launch counter kept by init equals 1, and only
                // when verification is switched on.
                if (getSP().getInt("startTimes", 0) == 1 && verificationOpen) {
                    Toast.makeText(mActivity, toast_already_verify, Toast.LENGTH_LONG).show();
                }
            } else {
                setData(true, false);
            }
            edit.apply();
            Log.d(TAG, "金科后台是否实名 " + isVerify);


            JSONObject underageServiceTime = js.optJSONObject("underage_service_time");
            if (underageServiceTime != null) {
                String s = underageServiceTime.optString("start_time", "");
                String e = underageServiceTime.optString("end_time", "");
                int startSec = parseHourMinuteToSecond(s);
                int endSec = parseHourMinuteToSecond(e);
                // A new window is applied only when both times parse to more than 0; a midnight
                // start or a malformed value keeps the previous window. For example, 08:00:00 and
                // 22:00:00 give 28800 and 79200.
                if (startSec > 0 && endSec > 0) {
                    underageStartTimeSec = startSec;
                    underageEndTimeSec = endSec;
                }
            }

            {
                // The server cap is in whole units and is multiplied by 100, so 50 becomes 5000.
                // Without it, ages 8 to 17 get their defaults and other ages keep whatever value
                // was set before, starting at -1.
                int amount_single = js.optInt("max_amount_single", -1);
                if (amount_single != -1) {
                    maxSingleAmount = amount_single * 100;
                } else {
                    if (age >= 8 && age < 16) {
                        maxSingleAmount = child8_16Money_single;
                    } else if (age >= 16 && age < 18) {
                        maxSingleAmount = child16_18Money_single;
                    }
                }
            }

            if (isVerify) {
                // A day_type of 2 marks a holiday, and a single one-day rule replaces the list. It
                // uses holiday_limit_minute when that is positive, else the 180-minute default
                // (10800 seconds), and both paths also pass the seconds to
                // VerifyLimitHelper.enableHoliday.
                int dayType = js.optInt("day_type", 1);
                boolean isHoliday = dayType == 2;
                int holiday_limit_minute = js.optInt("holiday_limit_minute", -1);

                if (isHoliday) {
                    gameTimeLimitList = new ArrayList<>();
                    if (holiday_limit_minute > 0) {
                        int holidayTime = holiday_limit_minute * 60;
                        VerifyLimitHelper.enableHoliday(holidayTime);
                        LimitRule holiday = new LimitRule();
                        holiday.statPeriodDay = childDay;
                        holiday.totalLimit = holidayTime;
                        gameTimeLimitList.add(holiday);
                    } else {
                        VerifyLimitHelper.enableHoliday(holidayTime * 60);

                        LimitRule holiday = new LimitRule();
                        holiday.statPeriodDay = childDay;
                        holiday.totalLimit = holidayTime * 60;
                        gameTimeLimitList.add(holiday);
                    }
                } else {
                    VerifyLimitHelper.disableHoliday();

                    // Server entries are kept only when both fields are present and non-negative,
                    // with minutes turned into seconds, so 90 becomes 5400. With no array, a minor
                    // gets one rule of 1 day and 5400 seconds, and an adult gets an empty list.
                    JSONArray jsonArray = js.optJSONArray("total_minute_limit_array");
                    gameTimeLimitList = new ArrayList<>();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        Log.d(TAG, "---已实名后台有配置走了后台未成年配置 ---");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            int stat_period_day = jsonObj.optInt("stat_period_day", -1);
                            int total_minute_limit = jsonObj.optInt("total_minute_limit", -1);
                            if (stat_period_day >= 0 && total_minute_limit >= 0) {
                                LimitRule gameTime = new LimitRule();
                                gameTime.statPeriodDay = stat_period_day;
                                gameTime.totalLimit = total_minute_limit * 60;
                                gameTimeLimitList.add(gameTime);
                            }
                        }
                    } else {
                        if (age < 18) {
                            Log.d(TAG, "---已实名后台没配置走了本地未成年默认值--- ");
                            LimitRule gameTime = new LimitRule();
                            gameTime.statPeriodDay = childDay;
                            gameTime.totalLimit = childTime * 60;
                            gameTimeLimitList.add(gameTime);
                        }
                    }
                }
            } else {
                // Unverified users take the server array the same way, or else a default of 60
                // minutes (3600 seconds) over 15 days.
                JSONArray jsonArray = js.optJSONArray("total_minute_limit_array");
                gameTimeLimitList = new ArrayList<>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    Log.d(TAG, "---未实名后台有配置走了后台配置游客默认值--- ");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        int stat_period_day = jsonObj.optInt("stat_period_day", -1);
                        int total_minute_limit = jsonObj.optInt("total_minute_limit", -1);
                        if (stat_period_day >= 0 && total_minute_limit >= 0) {
                            LimitRule gameTime = new LimitRule();
                            gameTime.statPeriodDay = stat_period_day;
                            gameTime.totalLimit = total_minute_limit * 60;
                            gameTimeLimitList.add(gameTime);
                        }
                    }
                } else {
                    Log.d(TAG, "---未实名后台没配置走了本地游客默认值--- ");
                    LimitRule gameTime = new LimitRule();
                    gameTime.statPeriodDay = day;
                    gameTime.totalLimit = visitorTime * 60;
                    gameTimeLimitList.add(gameTime);
                }
            }

            {
                // Server charge totals are multiplied by 100. With no array, ages 8 to 15 get
                // 20000 and ages 16 to 17 get 40000, each over 30 days. Other ages get an empty
                // list, which allowToCharge treats as no charging at all for ages under 8.
                JSONArray jsonArray = js.optJSONArray("total_amount_limit_array");
                gameChargeLimitList = new ArrayList<>();

                if (jsonArray != null && jsonArray.length() > 0) {
                    Log.d(TAG, "---已实名未成年人走了后台配置充值限制--- ");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObj = jsonArray.getJSONObject(i);
                        int stat_period_day = jsonObj.optInt("stat_period_day", -1);
                        int total_amount_limit = jsonObj.optInt("total_amount_limit", -1);
                        if (stat_period_day >= 0 && total_amount_limit >= 0) {
                            LimitRule gameChangeLimit = new LimitRule();
                            gameChangeLimit.statPeriodDay = stat_period_day;
                            gameChangeLimit.totalLimit = total_amount_limit * 100;
                            gameChargeLimitList.add(gameChangeLimit);
                        }
                    }
                } else {
                    Log.d(TAG, "---未实名或者已实名未成年人走了本地默认充值限制--- ");
                    if (age >= 8 && age < 16) {
                        LimitRule gameChangeLimit = new LimitRule();
                        gameChangeLimit.statPeriodDay = child_month;
                        gameChangeLimit.totalLimit = child8_16Money_month;
                        gameChargeLimitList.add(gameChangeLimit);
                    } else if (age >= 16 && age < 18) {
                        LimitRule gameChangeLimit = new LimitRule();
                        gameChangeLimit.statPeriodDay = child_month;
                        gameChangeLimit.totalLimit = child16_18Money_month;
                        gameChargeLimitList.add(gameChangeLimit);
                    }
                }
            }

            // The loader listener hears only the first status that parses, because isFirstLoad is
            // never cleared.
            if (loaderIsVerifyListener != null && !isFirstLoad) {
                isFirstLoad = true;
                loaderIsVerifyListener.onLoaderSuccess(verificationOpen, isVerify);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        VerifyLimitHelper.resetCounters();
        LimitDbHelper.loadGameTime(gameTimeLimitList, mOpenId);
        LimitDbHelper.loadMoney(gameChargeLimitList, mOpenId);
    }

    // 将 "时:分:秒" 转为秒数，格式不对时返回 -1
    private int parseHourMinuteToSecond(String time) {
        // For example, 22:00:00 gives 0 + 0*60 + 22*3600 = 79200. The parts' ranges are not
        // checked, so an hour above 23 still converts.
        String[] split = time.split(":");
        if (split.length != 3) {
            return -1;
        }
        // 小时
        int hs;
        // 分钟
        int fz;
        // 秒
        int mz;

        try {
            hs = Integer.parseInt(split[0]);
            fz = Integer.parseInt(split[1]);
            mz = Integer.parseInt(split[2]);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        return mz + fz * 60 + hs * 3600;
    }


    public ChannelVerifyInterface getChannelVerifyInterface() {
        return this.channelVerifyInterface;
    }

    /**
     * Consulted by showVerifyView for channels flagged by init; if it is unset, only an error is
     * logged.
     */
    public void setChannelVerifyInterface(ChannelVerifyInterface channelVerifyInterface) {
        this.channelVerifyInterface = channelVerifyInterface;
    }

    private boolean isFirstLoad = false;

    /**
     * Records the result of a channel's own verification. In-memory state and preferences are
     * updated at once, then the age is reported to the SDK. On success the reply is marked
     * verified and verification-open and given this age before parseUsercenterJson, so the rules
     * follow this age even when the reply lacks one.
     */
    public void saveVeriftStateAndAge(int age) {
        Log.d(TAG, "saveVeriftStateAndAge: " + age);

        if (age >= 18) {
            setData(false, true);
        } else {
            setData(false, false);
        }

        SharedPreferences.Editor edit = getSP().edit();
        edit.putInt("age", age);
        edit.putBoolean("verify", true);
        edit.apply();

        Initialization.thirdVerificationInfo(age);
        Initialization.setThirdVerificationResultListener(new ThirdVerificationResultListener() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "setThirdVerificationResultListener: ");
                try {
                    sendEventId(190);
                    JSONObject jsonObject = new JSONObject(s);
                    jsonObject.put("verification_open", true);
                    jsonObject.put("verified", true);
                    jsonObject.put("age", age);
                    parseUsercenterJson(jsonObject.toString());

                    if (mChannnelVerificationCallBack != null) {
                        mChannnelVerificationCallBack.onSuccess(s);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String s, int i) {
                Log.d(TAG, "setThirdVerificationResultListener--onFail: " + s + "--code:" + i);

                if (mChannnelVerificationCallBack != null) {
                    mChannnelVerificationCallBack.onFail(s, i);
                }
            }
        });
    }

    /**
     * Undoes saveVeriftStateAndAge locally by restoring visitor flags, a stored age of 0 and
     * verify false; the SDK is not called.
     */
    public void cleanVeriftStateAndAge() {
        Log.d(TAG, "cleanVeriftStateAndAge: ");
        setData(true, false);

        SharedPreferences.Editor edit = getSP().edit();
        edit.putInt("age", 0);
        edit.putBoolean("verify", false);
        edit.apply();
    }

    /**
     * Makes the same choice as the verify failure path: a login tip is shown again, and anything
     * else is reported to the host as a refused charge.
     */
    public void showAgainTipsActivity() {
        if (LimitTipsDialog.title.equals(tips_login)) {
            startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content, true, tips_name);
        } else {
            setLimitMoney(1003, 0);
        }
    }

    /**
     * Restarts the clock so that time spent paused is never recorded, and turns counting back on.
     */
    public void onResume() {
        isPaused = false;
        startTime = System.currentTimeMillis();
        setShouldCountTime(true);
    }

    /**
     * isPaused is set before the early return, so a status parsed while paused keeps counting off.
     * Time is recorded only when counting was on, verification is switched on, and the user is not
     * a verified one with limits switched off.
     */
    public void onPause() {
        isPaused = true;
        if (!shouldCountTime) return;
        setShouldCountTime(false);

        if (!isVerificationOpen()) return;

        boolean isverify = getSP().getBoolean("verify", false);
        if (isVerificationOpen() && !isLimitOpen() && isverify) {
            return;
        }
        onGameTimeEnd();
    }


    /**
     * Both switches read false until a status payload stores them. Until then time dialogs are
     * skipped and allowToCharge allows every charge.
     */
    private boolean isVerificationOpen() {
        return getSP().getBoolean("verificationOpen", false);
    }

    private boolean isLimitOpen() {
        return getSP().getBoolean("limitOpen", false);
    }

    private boolean isGotoChannelVerify() {
        boolean aBoolean = getInstance().getSP().getBoolean("isChannelVerfy", false);
        Log.e(TAG, "是否走渠道实名 " + aBoolean);
        return aBoolean;
    }

    /**
     * Logs event 189, then routes to the channel's verification when init flagged the channel, or
     * to the SDK's own screen otherwise.
     */
    private void showVerifyView() {
        sendEventId(189);

        if (isGotoChannelVerify()) {
            ChannelVerifyInterface c = getInstance().getChannelVerifyInterface();
            if (c != null) {
                c.channelVerify();
            } else {
                Log.e(TAG, "请设置回调 showVerifyView setChannelVerifyInterface");
            }
        } else {
            getInstance().showJinkeIDCardView();
        }
    }


    public void setLoaderListener(LoaderIsVerifyListener listener) {
        this.loaderIsVerifyListener = listener;
    }


    public void setLimitMoneyListener(LimitMoneyListener limitMoneyListener) {
        this.limitMoneyListener = limitMoneyListener;
    }

    /**
     * Reports to the host as JSON holding code and canChargeMoney, for example
     * {"code":1003,"canChargeMoney":0}; the first argument is always -1. Nothing happens when no
     * listener is set.
     */
    public void setLimitMoney(int code, int money) {
        Log.d(TAG, "setLimitMoney");
        if (limitMoneyListener == null) return;
        try {
            String str = "";

            //创建json对象
            JSONObject jsonObj = new JSONObject();
            //给json对象添加属性和值
            jsonObj.putOpt("code", code);
            jsonObj.putOpt("canChargeMoney", money);
            str = jsonObj.toString();
            limitMoneyListener.limitMoney(-1, str);

        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    public void setShouldCountTime(boolean shouldCountTime) {
        this.shouldCountTime = shouldCountTime;
    }

    /**
     * Clearing the openId stops time recording and makes isShowIDCardView return false until
     * checkIsVerify runs again.
     */
    public void onLogout() {
        mOpenId = null;
    }

    /**
     * Event ids used in this class: 187 for charge refusals, 188 for minors' time dialogs, 189 for
     * visitor prompts and 190 for successful verification.
     */
    private void sendEventId(int eventId) {
        Log.e(TAG, "sendEventId:" + eventId);
        Initialization.customizeEvent(eventId);
    }

    private VerificationResultCallBack mVerificationResultCallBack;
    private ChannnelVerificationCallBack mChannnelVerificationCallBack;

    public void setVerificationResultCallBack(VerificationResultCallBack callBack) {
        this.mVerificationResultCallBack = callBack;
    }

    public void setChannnelVerificationCallBack(ChannnelVerificationCallBack callBack) {
        this.mChannnelVerificationCallBack = callBack;
    }

    // 防沉迷信息
    public void getVerificationInfo(IsVerificationCallBack callBack) {
        // Passes the SDK's raw result and status code straight to callBack without parsing or
        // storing anything, so callBack must be non-null.
        Initialization.getVerificationInfo(new IsVerificationResultListener() {
            @Override
            public void onSuccess(String res) {
                Log.d(TAG, "LimitUtils--getVerificationInfo:");
                callBack.onSuccess(res);
            }

            @Override
            public void onFail(String res, int statusCode) {
                Log.d(TAG, "LimitUtils--getVerificationInfo--onFail:" + res + "--code:" + statusCode);
                callBack.onFail(res, statusCode);
            }
        });
    }

    // 用户中心
    public void startUserCenter() {
        Log.d(TAG, "LimitUtils--startUserCenter-");
        Initialization.startUserCenter();
    }


    /**
     * Implemented by the host to run a channel's own verification when showVerifyView routes
     * there.
     */
    public interface ChannelVerifyInterface {
        void channelVerify();
    }


}
