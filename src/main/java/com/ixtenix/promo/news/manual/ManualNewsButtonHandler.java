package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.creative.image.PromoCreativeImageHandler;

/**
 * The game's news button for one manual creative; without a button image the default one shows.
 */
public class ManualNewsButtonHandler {
    private final ManualNewsCreativeData creativeData;
    private final PromoCreativeImageHandler buttonImageHandler;

    public ManualNewsButtonHandler(ManualNewsCreativeData creativeData, PromoCreativeImageHandler buttonImageHandler) {
        this.creativeData = creativeData;
        this.buttonImageHandler = buttonImageHandler;
    }

    public ManualNewsCreativeData getCreativeData() {
        return creativeData;
    }

    /** Null when the creative names no button image. */
    public PromoCreativeImageHandler getButtonImageHandler() {
        return buttonImageHandler;
    }

    /** The cached button image, or null. */
    public byte[] getButtonImageData() {
        return buttonImageHandler == null ? null : buttonImageHandler.getData();
    }
}
