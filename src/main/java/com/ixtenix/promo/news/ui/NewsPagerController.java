/*
 * Wires the current news into the pager layout. The constructor reads the manager's current
 * context, builds the adapter with this object as its view callback, positions the pager, hooks
 * the close button and sends the shown event. The adapter then calls onPrimaryPage as pages become
 * primary. closeNewsPager detaches the adapter before reporting the close.
 */
package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.R;
import com.ixtenix.promo.news.ui.viewpager.NewsViewPagerAdapter;

import java.util.HashSet;
import java.util.Set;

/**
 * Puts the current news' creatives into the layout's ViewPager, starting on the first creative
 * in the middle of the looped range. Reports the news shown, each creative once as it becomes the
 * primary page, and the close (its button or closeNewsPager) through OnNewsController.
 */
public class NewsPagerController implements OnNewsViewController {
    private static final String TAG = "NewsPagerController";

    private final OnNewsController callback;
    private final NewsInteraction newsInteraction;
    private final NewsContext newsContext;
    private final ViewPager viewPager;
    /**
     * Handlers whose creativeShown was already sent; a creative met again after a swipe, or in
     * another loop, is not reported twice.
     */
    private final Set<NewsCreativeHandler> reported = new HashSet<NewsCreativeHandler>();
    /**
     * Once true, further closes return at once and primary page reports stop.
     */
    private boolean closed;

    public NewsPagerController(Activity activity, OnNewsController callback, View layout, NewsInteraction newsInteraction) {
        this.callback = callback;
        this.newsInteraction = newsInteraction;
        // Read a single time, so later changes to the manager's current news never reach this
        // pager.
        this.newsContext = newsInteraction.getNewsManager().getCurrentNewsContext();

        NewsViewPagerAdapter adapter = new NewsViewPagerAdapter(activity, newsInteraction, newsContext,
                newsContext.getCreativeHandlers(), callback);
        adapter.setViewCallback(this);
        // A static flag on the adapter class, set by every pager built here and never reset by
        // this class.
        NewsViewPagerAdapter.IS_INITIALIZED = true;

        viewPager = (ViewPager) layout.findViewById(R.id.news_view_pager);
        viewPager.setAdapter(adapter);
        // Division comes first: if LOOPS_COUNT were 100 with 3 creatives, the start item is 100 /
        // 2 * 3 = 150, the first creative of the middle loop, leaving room to swipe both ways;
        // with no creatives it is item 0.
        viewPager.setCurrentItem(NewsViewPagerAdapter.LOOPS_COUNT / 2 * newsContext.getCreativeHandlers().size(), false);

        layout.findViewById(R.id.news_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeNewsPager();
            }
        });
        newsInteraction.shown(newsContext);
    }

    @Override
    public void onPrimaryPage(NewsPageFragment page) {
        // Set.add returns false for a handler already present, which is what keeps each creative
        // to one report.
        if (!closed && reported.add(page.getCreativeHandler())) {
            newsInteraction.creativeShown(newsContext, page.getCreativeHandler());
        }
    }

    public void onResume() {
        Logger.debug(TAG, "onResume");
    }

    public void onPause() {
        Logger.debug(TAG, "onPause");
    }

    /** Closes the pager once and tells the callback the news closed. */
    public void closeNewsPager() {
        if (closed) {
            return;
        }
        closed = true;
        // Setting a null adapter makes the ViewPager drop its pages before the close is reported.
        viewPager.setAdapter(null);
        newsInteraction.closed(newsContext);
        // closed was set before these calls, so a close re-entered from either callback returns at
        // once.
        callback.onNewsClosed(newsInteraction.getNewsManager());
    }
}
