package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsContext;
import com.ixtenix.promo.news.NewsCreativeData;
import com.ixtenix.promo.news.NewsManager;
import com.ixtenix.talkingfriends.event.EventBus;

/**
 * Manual news also caches each creative's button image. A button image that can't be had does
 * not stop the news; the default button shows instead.
 */
public class ManualNewsManager extends NewsManager {

    @Override
    protected void createHandlers(NewsContext newsContext) {
        super.createHandlers(newsContext);
        ManualNewsData data = (ManualNewsData) newsContext.getData();
        for (NewsCreativeData creative : newsContext.getCreatives()) {
            ManualNewsCreativeData manual = (ManualNewsCreativeData) creative;
            data.getButtonHandlers().add(new ManualNewsButtonHandler(manual, manual.getButtonImageUrl() == null ? null
                    : imageHandlerPool.getImageHandler(context, manual.getButtonImageUrl())));
        }
    }

    @Override
    protected boolean loadImages(NewsContext newsContext) {
        boolean cached = super.loadImages(newsContext);
        for (ManualNewsButtonHandler handler : ((ManualNewsData) newsContext.getData()).getButtonHandlers()) {
            if (handler.getButtonImageHandler() != null) {
                handler.getButtonImageHandler().load();
            }
        }
        return cached;
    }

    /**
     * The placements the news can open on, comma separated ("default" when the news names none);
     * empty when the news is not ready.
     */
    public String getPlacementsReadyStateString() {
        if (!isNewsReady()) {
            return "";
        }
        ManualNewsPlacementPolicy policy = ((ManualNewsData) currentNewsContext.getData()).getPlacementPolicy();
        return policy == null ? ManualNewsPlacementPolicy.DEFAULT : policy.toString();
    }

    @Override
    protected void onNewsReadyChanged() {
        super.onNewsReadyChanged();
        EventBus.getInstance().fireEvent(EVENT_MANUAL_NEWS_BUTTON_READY, currentNewsContext);
    }
}
