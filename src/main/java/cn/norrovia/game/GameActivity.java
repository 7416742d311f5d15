/*
 * Hosts the game. It shows an empty FrameLayout, subscribes once per process to each
 * NorroViaManager answer type so it can log what the SDK dispatches, and forwards every lifecycle
 * callback to NorroViaManager's static methods. Each override calls super first and then
 * NorroViaManager. The exception is onBackPressed, which lets NorroViaManager act before the
 * default back handling finishes the activity.
 */
package cn.norrovia.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;

/**
 * The game's activity: forwards its lifecycle to NorroViaManager and logs the SDK's answers.
 */
public class GameActivity extends Activity {
    private static final String TAG = "GameActivity";
    /**
     * Event types the game listens to. Each gets one logging listener at priority 0, so any
     * listener registered with a higher priority hears the answer first and can stop it before it
     * is logged.
     */
    private static final String[] ANSWERS = {
            NorroViaManager.ANSWER_SHOW_ADV, NorroViaManager.ANSWER_SHOW_CLICKED, NorroViaManager.ANSWER_SHOW_CLOSE,
            NorroViaManager.ANSWER_SHOW_FAILED, NorroViaManager.ANSWER_CLOSE_SUCCESS, NorroViaManager.ANSWER_CLOSE_FAILED,
            NorroViaManager.ANSWER_PAUSE_SOUND, NorroViaManager.ANSWER_RESUME_SOUND, NorroViaManager.ANSWER_PAY_RESULT,
            NorroViaManager.ANSWER_CHANNEL_INFO};
    /**
     * Static, so it outlives the activity. A recreated GameActivity does not register the
     * listeners again, which would log each answer twice, because the dispatcher offers no way to
     * remove them.
     */
    private static boolean listening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the window a content view before NorroViaManager.onCreate runs.
        setContentView(new FrameLayout(this));
        if (!listening) {
            listening = true;
            for (String answer : ANSWERS) {
                ULEventDispatcher.getInstance().addEventListener(answer, 0, new ULEvent.EventCallBack() {
                    @Override
                    public void callEvent(ULEvent event) {
                        // The data is joined into the message by string concatenation, so a null
                        // payload is logged as "null".
                        Log.i(TAG, "game heard " + event.type + " " + event.data);
                    }
                });
            }
        }
        // Runs after the listeners exist, so answers dispatched during NorroViaManager's start-up
        // are already logged.
        NorroViaManager.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NorroViaManager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        NorroViaManager.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorroViaManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorroViaManager.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        NorroViaManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NorroViaManager.onDestroy();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        NorroViaManager.onAttachedToWindow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NorroViaManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NorroViaManager.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Runs before super, because Activity's default onBackPressed finishes the activity.
        NorroViaManager.onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NorroViaManager.onConfigurationChanged(newConfig);
    }
}
