/*
 * Mirrors the splash activity's lifecycle, its touch dispatch and its activity results. The
 * onSplash prefix keeps these names apart from ULILifeCycle's, so one class can implement both
 * interfaces.
 */
package cn.norrovia.base.myinterface;

import android.content.Intent;
import android.view.MotionEvent;

/**
 * Modules implementing this hear ULSplashActivity's lifecycle.
 */
public interface ULISplashLifeCycle {
    void onSplashCreate();

    void onSplashStart();

    void onSplashRestart();

    void onSplashResume();

    void onSplashPause();

    void onSplashStop();

    void onSplashDestroy();

    /**
     * Returns void, so a module sees each touch but cannot consume it.
     */
    void onSplashDispatchTouchEvent(MotionEvent ev);

    void onSplashActivityResult(int requestCode, int resultCode, Intent intent);
}
