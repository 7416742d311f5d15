/*
 * Renders one pager page as a plain ImageView. createView decodes the creative's cached image
 * bytes and adds the view to the given container. A click hands the interaction, news context and
 * handler from the constructor to OnNewsController. setAutoAdjustView and setPageCallback are read
 * at createView, so they must come before it, and clearView undoes the add.
 */
package com.ixtenix.promo.news.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;

/**
 * One pager page: the creative's cached image; a click on it goes to OnNewsController.
 * Creatives are still images, so there is no panorama or player to let go of.
 */
public class NewsPageFragment {
    private final Activity activity;
    private final NewsInteraction newsInteraction;
    private final NewsContext newsContext;
    private final NewsCreativeHandler creativeHandler;
    private final OnNewsController callback;
    /**
     * Optional; while null, the page never reports that its creative was set.
     */
    private OnNewsPageController pageCallback;
    private boolean autoAdjustView;
    private ViewGroup container;
    /**
     * Null before createView and after clearView; isViewFromObject compares against it.
     */
    private ImageView view;

    public NewsPageFragment(Activity activity, NewsInteraction newsInteraction, NewsContext newsContext,
                            NewsCreativeHandler creativeHandler, OnNewsController callback) {
        this.activity = activity;
        this.newsInteraction = newsInteraction;
        this.newsContext = newsContext;
        this.creativeHandler = creativeHandler;
        this.callback = callback;
    }

    public NewsCreativeHandler getCreativeHandler() {
        return creativeHandler;
    }

    public void setPageCallback(OnNewsPageController pageCallback) {
        this.pageCallback = pageCallback;
    }

    /** Auto adjust keeps the image's aspect in the view's bounds. */
    public void setAutoAdjustView(boolean autoAdjustView) {
        this.autoAdjustView = autoAdjustView;
    }

    /** The pager marks the page on screen; a page keeps nothing of it. */
    public void setUserVisibleHint(boolean visible) {
    }

    public boolean isViewFromObject(View v) {
        // An identity match lets the adapter map a view back to this page; a null argument never
        // matches, even while view itself is null.
        return v != null && v == view;
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        this.container = container;
        // Each call makes a new ImageView and overwrites the field; a view from an earlier call
        // stays in its container unless clearView ran in between.
        view = new ImageView(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The flag is read here, so a later setAutoAdjustView does not change a view already made.
        view.setAdjustViewBounds(autoAdjustView);
        byte[] data = creativeHandler.getImageData();
        // Missing image data leaves the view empty, and decodeByteArray also returns null for
        // bytes it cannot decode.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        view.setImageBitmap(bitmap);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onNewsCreativeClicked(newsInteraction, newsContext, creativeHandler);
            }
        });
        container.addView(view);
        // Reported only when a bitmap was decoded, so a page with no image never tells the page
        // callback its creative is set.
        if (pageCallback != null && bitmap != null) {
            pageCallback.onCreativeSet(this);
        }
        return view;
    }

    public void invalidatePanoramic() {
    }

    public void releasePlayer(boolean keepPosition) {
    }

    /**
     * Without a prior createView the container is null and nothing is removed; a second call just
     * leaves view null.
     */
    public void clearView() {
        if (container != null && view != null) {
            container.removeView(view);
        }
        view = null;
    }
}
