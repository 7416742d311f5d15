/*
 * Callbacks named after the Android Activity lifecycle and input methods; GameActivity passes its
 * own calls of the same names to NorroViaManager. All of them return void, so a module can observe
 * these events but cannot consume them.
 */
package cn.norrovia.base.myinterface;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Modules implementing this hear the game activity's lifecycle through NorroViaManager.
 */
public interface ULILifeCycle {
    void onCreate();

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onAttachedToWindow();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onNewIntent(Intent intent);

    void onBackPressed();

    void onConfigurationChanged(Configuration newConfig);
}
