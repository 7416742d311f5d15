/*
 * Launch sequence: modules are created first so ad modules are ready, splash-lifecycle modules are
 * told, then the splash ad is requested either at once or after the privacy dialog is answered.
 * The ad request goes through NorroViaManager.openAdv. The ad answers for close or failure reach
 * startGameActivity through the static splashActivity field, and that method starts the game and
 * finishes this activity. Every Activity callback is also forwarded to the ULISplashLifeCycle
 * modules.
 */
package cn.norrovia.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import cn.norrovia.base.myinterface.ULISplashLifeCycle;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULSharedInfo;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * The launcher. Asks once for the privacy agreement, shows the splash ad the config
 * lists (the first adv of type "splash"), if any, and then starts the game activity named by the
 * config's "s_game_activity". Its lifecycle reaches the ULISplashLifeCycle modules.
 */
public class ULSplashActivity extends Activity {
    private static final String TAG = "ULSplashActivity";
    public static final String PRIVACY_SP_NAME = "ul_privacy_policy_sp";
    public static final String PRIVACY_KEY = "isAgreePrivacyPolicy";
    /**
     * Static so ad code can continue the launch from its answers; onDestroy clears it only while
     * it still points at this instance.
     */
    public static ULSplashActivity splashActivity;
    /**
     * Per instance, so a close answer followed by a failure answer starts the game only once.
     */
    private boolean gameStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashActivity = this;
        setContentView(new FrameLayout(this));
        // Runs before any ad request so ad modules exist; it does nothing when modules were
        // already created.
        NorroViaManager.createModules();
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashCreate();
        }
        // Asked once: an answer is stored when both defaults give the same value.
        if (ULSharedInfo.getInstance().getBoolean(this, PRIVACY_SP_NAME, PRIVACY_KEY, false)
                == ULSharedInfo.getInstance().getBoolean(this, PRIVACY_SP_NAME, PRIVACY_KEY, true)) {
            // With nothing stored the two reads give false and true, so the dialog shows; once
            // either answer is stored both reads agree and the splash ad runs at once.
            showSplashAdv();
            return;
        }
        ULLog.i(TAG, "asking for the privacy agreement");
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than the positive one counts as disagreement; both answers are
                // only stored, and the splash continues either way.
                boolean agreed = which == DialogInterface.BUTTON_POSITIVE;
                ULLog.i(TAG, "privacy agreement answered: " + agreed);
                ULSharedInfo.getInstance().setBoolean(ULSplashActivity.this, PRIVACY_SP_NAME, PRIVACY_KEY, agreed);
                showSplashAdv();
            }
        };
        // Not cancelable, so the only way forward is one of the two buttons.
        new AlertDialog.Builder(this)
                .setTitle(CPResourceUtil.getStringId(this, "ul_privacy_title"))
                .setMessage(CPResourceUtil.getStringId(this, "ul_privacy_message"))
                .setCancelable(false)
                .setPositiveButton(CPResourceUtil.getStringId(this, "ul_privacy_agree"), answer)
                .setNegativeButton(CPResourceUtil.getStringId(this, "ul_privacy_disagree"), answer)
                .show();
    }

    private void showSplashAdv() {
        JsonValue list = ULConfig.getConfigJsonObject().get(ULModuleBaseAdv.ADV_INFO_KEY);
        if (list != null && list.isArray()) {
            for (JsonValue info : list.asArray()) {
                // Only the first adv info whose type is exactly "splash" is used; with none, the
                // game starts straight away.
                if (info.isObject() && "splash".equals(ULTool.GetJsonVal(info.asObject(), "type", ""))) {
                    // The request carries only the advId; the launch continues when an ad answer
                    // calls startGameActivity.
                    NorroViaManager.openAdv(new JsonObject().add("advId", ULTool.GetJsonVal(info.asObject(), "advId", "")));
                    return;
                }
            }
        }
        startGameActivity();
    }

    /**
     * Hands over to the game activity, once.
     */
    public void startGameActivity() {
        if (gameStarted) {
            return;
        }
        gameStarted = true;
        // "s_game_activity" must be a full class name; an empty or unknown name is logged, and the
        // splash still finishes.
        String game = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_game_activity", "");
        ULLog.i(TAG, "starting the game activity " + game);
        try {
            startActivity(new Intent(this, Class.forName(game)));
        } catch (ClassNotFoundException e) {
            ULLog.e(TAG, "no game activity " + game);
        }
        // Runs even when the start failed, so the splash never stays on screen.
        finish();
    }

    /**
     * Rebuilt on each call from the current module list.
     */
    private java.util.List<ULISplashLifeCycle> splashLifeCycles() {
        java.util.List<ULISplashLifeCycle> list = new java.util.ArrayList<>();
        for (ULModuleBase module : NorroViaManager.getModules()) {
            if (module instanceof ULISplashLifeCycle) {
                list.add((ULISplashLifeCycle) module);
            }
        }
        return list;
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashStart();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashDestroy();
        }
        // A newer splash instance may already have replaced the field; only this instance's own
        // reference is cleared.
        if (splashActivity == this) {
            splashActivity = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashDispatchTouchEvent(ev);
        }
        // Modules see each touch before normal dispatch; the result comes from super alone, so
        // they cannot consume it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ULISplashLifeCycle l : splashLifeCycles()) {
            l.onSplashActivityResult(requestCode, resultCode, data);
        }
    }
}
