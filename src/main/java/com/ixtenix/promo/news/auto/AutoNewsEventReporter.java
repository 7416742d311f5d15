package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsEventReporter;

/**
 * Auto news events, named "auto-...".
 */
public class AutoNewsEventReporter extends NewsEventReporter {
    public AutoNewsEventReporter() {
        super("auto");
    }
}
