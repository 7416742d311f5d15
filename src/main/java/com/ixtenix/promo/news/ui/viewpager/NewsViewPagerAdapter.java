/*
 * Pages news creatives through a ViewPager that appears endless: it reports the list size times
 * LOOPS_COUNT pages and maps each page position back onto the list with a modulo. Each page is a
 * NewsPageFragment built from one creative handler. setPrimaryItem tracks which page is visible
 * and toggles visibility hints. It also keeps at most one panoramic page active. The optional view
 * callback is told whenever the primary page, or a page's creative, becomes ready.
 */
package com.ixtenix.promo.news.ui.viewpager;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeHandler;
import com.ixtenix.promo.news.NewsInteraction;
import com.ixtenix.promo.news.OnNewsController;
import com.ixtenix.promo.news.OnNewsPageController;
import com.ixtenix.promo.news.OnNewsViewController;
import com.ixtenix.promo.news.ui.NewsPageFragment;

import java.util.List;

public class NewsViewPagerAdapter extends PagerAdapter implements OnNewsPageController {

	/**
	 * Static and shared by all adapters. Each constructor resets it to false, and until it is set
	 * true, instantiateItem returns null instead of building pages.
	 */
	public static boolean IS_INITIALIZED = false;
	/**
	 * Multiplier for the virtual page count. With 3 creatives it gives 1500 positions, which lets
	 * the pager be started in the middle and scrolled a long way both ways.
	 */
	public static int LOOPS_COUNT = 500;

	private NewsPageFragment currVisiblePage;
    private NewsPageFragment currVisiblePanoramicPage;
    /**
     * Holds a virtual pager position, not a list index. The value -1 means no page has been made
     * primary yet.
     */
    private int currVisiblePosition;

    private List<NewsCreativeHandler> listNews;

	private NewsInteraction newsInteraction;
	private NewsContext newsContext;

    private Activity newsActivity;

    private OnNewsController callback;
    private OnNewsViewController viewCallback;

    private boolean autoAdjustView;

    public NewsViewPagerAdapter(Activity activity, NewsInteraction newsInteraction, NewsContext newsContext, List<NewsCreativeHandler> listNews, OnNewsController callback) {

        IS_INITIALIZED = false;

        this.newsActivity = activity;
        this.listNews = listNews;

        this.newsInteraction = newsInteraction;
        this.newsContext = newsContext;
        this.callback = callback;
        
        currVisiblePosition = -1;

    }

	@Override
	public boolean isViewFromObject(View view, Object object) {

		if(!(object instanceof NewsPageFragment)) {

			return false;

		}

		return ((NewsPageFragment) object).isViewFromObject(view);

	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		if(!IS_INITIALIZED) {

			return null;

		}

		// Example: with 3 creatives, position 1000 maps to 1000 % 3 = 1.
		int realPosition = getRealPosition(position);
		NewsPageFragment npf = new NewsPageFragment(newsActivity, newsInteraction, newsContext, listNews.get(realPosition), callback);

		// The view callback has to be set before pages are created. A page built while it is null
		// never gets this adapter as its page callback.
		if(autoAdjustView && viewCallback != null) {

			npf.setPageCallback(this);
			npf.setAutoAdjustView(true);

		} else if (viewCallback != null) {

			npf.setPageCallback(this);

		}

		// The page inflates its own view into the container. isViewFromObject later asks the page
		// whether a view is that view.
		npf.createView(newsActivity.getLayoutInflater(), container);
		return npf;

	}

	@Override
	public int getCount() {

		// An empty list gives 0 pages. getRealPosition would then divide by zero, so it must not
		// be called with an empty list.
		return listNews.size() * LOOPS_COUNT;

	}

	public int getRealPosition(int position) {

		return (position % listNews.size());

	}

	public List<NewsCreativeHandler> getItems() {

		return listNews;

	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object fragment) {

		if(fragment == null || !(fragment instanceof NewsPageFragment)) {

			return;

		}

		NewsPageFragment npf = (NewsPageFragment) fragment;
		// A destroyed page gives up its panoramic state and its player before its view is cleared.
		npf.invalidatePanoramic();
		npf.releasePlayer(false);
		npf.clearView();

	}

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object fragment) {

        if(fragment == null || !(fragment instanceof NewsPageFragment)) {

            return;

        }

        // ViewPager calls setPrimaryItem repeatedly for the same page, so an unchanged position
        // returns early. Two positions that map to one creative still count as different pages.
        if (position == currVisiblePosition) {

            return;

        }

        // Only one panoramic page stays active, so one left behind by an earlier primary page is
        // invalidated.
        if (currVisiblePanoramicPage != null && currVisiblePanoramicPage != fragment) {

            currVisiblePanoramicPage.invalidatePanoramic();

        }

        NewsPageFragment npf = (NewsPageFragment) fragment;
        npf.setUserVisibleHint(true);

        currVisiblePosition = position;

        // The new page is marked visible before the old one is marked hidden.
        if (currVisiblePage != null && currVisiblePage != npf) {

            currVisiblePage.setUserVisibleHint(false);

        }

        currVisiblePage = npf;
        setPrimaryPageReady(currVisiblePage);

    }
	
	public void setViewCallback(OnNewsViewController viewCallback) {

		this.viewCallback = viewCallback;
		
	}

    /**
     * Pages report a creative that finishes loading late. Only the current primary page's report
     * reaches the view callback.
     */
    @Override
    public void onCreativeSet(NewsPageFragment page) {

        if (page == currVisiblePage) {

            setPrimaryPageReady(page);

        }

    }

    /**
     * A newly set panoramic page replaces and invalidates the previous one, and it is passed to
     * the view callback as the primary page.
     */
    @Override
    public void onPanoramicCreativeSet(NewsPageFragment page) {

        if (currVisiblePanoramicPage != null && currVisiblePanoramicPage != page) {

            currVisiblePanoramicPage.invalidatePanoramic();

        }

        currVisiblePanoramicPage = page;

        if (currVisiblePanoramicPage != null && viewCallback != null) {

            viewCallback.onPrimaryPage(currVisiblePanoramicPage);

        }

    }

    private void setPrimaryPageReady(NewsPageFragment page) {

        if (page != null && viewCallback != null) {

            viewCallback.onPrimaryPage(page);

        }

    }
	
	public void setAutoAdjustView(boolean autoAdjustView) {

		this.autoAdjustView = autoAdjustView;

	}

}
