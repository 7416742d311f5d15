package com.ixtenix.promo.news;

/**
 * The game's way to interstitial news: fetch and show go to the registered plugin, and whoever
 * registered a listener hears whether the show succeeded.
 */
public class NewsProvider {
    public interface Listener {
        void onNewsShowSuccess();

        void onNewsShowFailed();
    }

    private static NewsPlugin newsPlugin;
    private static Listener listener;

    public static void setNewsPlugin(NewsPlugin plugin) {
        newsPlugin = plugin;
    }

    public static void setListener(Listener newsListener) {
        listener = newsListener;
    }

    public static void fetch() {
        if (newsPlugin != null) {
            newsPlugin.fetchInterstitialNews();
        }
    }

    public static void show() {
        if (newsPlugin == null) {
            showFailed();
        } else {
            newsPlugin.openInterstitialNews();
        }
    }

    public static void adShowSuccess() {
        if (listener != null) {
            listener.onNewsShowSuccess();
        }
    }

    public static void showFailed() {
        if (listener != null) {
            listener.onNewsShowFailed();
        }
    }
}
