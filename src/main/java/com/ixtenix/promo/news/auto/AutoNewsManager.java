/*
 * Adds a shown flag, stored in the shared news preferences, on top of the base readiness:
 * isNewsReady is false once the flag is set, and onNewSession clears it. Every method that reads
 * the flag needs the context set first.
 */
package com.ixtenix.promo.news.auto;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.promo.news.NewsHelper;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Auto news is offered once per session: its shown state is kept in the preferences, cleared by
 * each new session and, when the controller asks for it, at start.
 */
public class AutoNewsManager extends NewsManager {
    public static final String PREFS_NEWS_SHOWN = "autoNewsShown";

    private boolean clearNewsShown = false;

    public void setClearNewsShown(boolean clearNewsShown) {
        this.clearNewsShown = clearNewsShown;
    }

    @Override
    public void init() {
        super.init();
        // Checked only here, so setClearNewsShown has to be called before init to take effect.
        if (clearNewsShown) {
            prefs().edit().remove(PREFS_NEWS_SHOWN).apply();
        }
    }

    @Override
    public boolean isNewsReady() {
        // Read from preferences on each call, so a flag set by setNewsShown hides the news
        // immediately.
        return super.isNewsReady() && !prefs().getBoolean(PREFS_NEWS_SHOWN, false);
    }

    public void setNewsShown() {
        prefs().edit().putBoolean(PREFS_NEWS_SHOWN, true).apply();
    }

    public void onNewSession() {
        boolean wasShown = prefs().getBoolean(PREFS_NEWS_SHOWN, false);
        prefs().edit().remove(PREFS_NEWS_SHOWN).apply();
        // Example: flag true and base news ready, so after the removal isNewsReady turns true and
        // listeners learn the news is offered again; with the flag already false nothing changed
        // and no event fires.
        if (wasShown && isNewsReady()) {
            onNewsReadyChanged();
        }
    }

    @Override
    protected void onNewsPending(boolean pending) {
        // Unlike the base no-op, tells the bus, with the pending state as payload.
        EventBus.getInstance().fireEvent(EVENT_NEWS_PENDING, pending);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(NewsHelper.PREFS, Context.MODE_PRIVATE);
    }
}
