package cn.norrovia.base;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * A channel module: login, pay and exit. The pay command goes to the loaded module with the
 * highest pay priority.
 */
public abstract class ULModuleBaseSdk extends ULModuleBase {
    private static final String TAG = "ULModuleBaseSdk";
    public static final int PAY_PRIORITY_CHANNEL = 100;

    public enum payState {paySuccess, payFailed, payCancel}

    public enum exitState {exitConfirm, exitCancel}

    public enum sortLoopLevel {}

    public static class ULPriority {
        private int payPriority = 0;
        private int exitPriority = 0;

        public int getPayPriority() {
            return payPriority;
        }

        public void setPayPriority(int payPriority) {
            this.payPriority = payPriority;
        }

        public void setExitPriority(int exitPriority) {
            this.exitPriority = exitPriority;
        }
    }

    protected final ULPriority ulPriority = new ULPriority();

    /**
     * This module's own pay points when it keeps them outside the config; none by default.
     */
    public JsonObject getPayInfoObj() {
        return null;
    }

    /**
     * The pay points the config holds under key (an object, or text of one); null when absent.
     */
    public JsonObject getPayInfoObj(String key) {
        return ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), key, null);
    }

    /**
     * Answers the game ("/r/payResult": state, payData, isStopDispatch), then onPayResult.
     */
    public void payResult(payState state, JsonObject payData, boolean isStopDispatch) {
        ULLog.i(TAG, getClass().getSimpleName() + " payResult:" + state);
        answerPay(state, payData, isStopDispatch);
        onPayResult(state);
    }

    static void answerPay(payState state, JsonValue payData, boolean isStopDispatch) {
        JsonObject answer = new JsonObject();
        answer.add("state", state.name());
        answer.add("payData", payData == null ? JsonValue.NULL : payData);
        answer.add("isStopDispatch", isStopDispatch);
        ULEventDispatcher.getInstance().dispatchEventWith(NorroViaManager.ANSWER_PAY_RESULT, answer);
    }

    public abstract void onOpenPay(JsonValue payInfo);

    public abstract void onPayResult(payState state);

    public abstract sortLoopLevel getSortLevel();

    public abstract void onExitGame(JsonValue exitInfo);

    public abstract void onExitGameResult(exitState state);

    public abstract void onOpenMoreGame(JsonValue moreGameInfo);
}
