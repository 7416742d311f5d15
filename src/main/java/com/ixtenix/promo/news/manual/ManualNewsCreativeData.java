/*
 * Carries one manual news creative: the parent's id, image and click URLs plus a button image URL
 * and a button effect, all fixed at construction and handed back unchanged by the getters.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsCreativeData;

/**
 * A manual news creative also names the button the game shows for it.
 */
public class ManualNewsCreativeData extends NewsCreativeData {
    private final String buttonImageUrl;
    private final String buttonEffect;

    public ManualNewsCreativeData(String id, String imageUrl, String clickUrl, String buttonImageUrl,
                                  String buttonEffect) {
        super(id, imageUrl, clickUrl);
        // Either button value may be null; the parser passes null when the reply leaves the key
        // out.
        this.buttonImageUrl = buttonImageUrl;
        this.buttonEffect = buttonEffect;
    }

    public String getButtonImageUrl() {
        return buttonImageUrl;
    }

    public String getButtonEffect() {
        return buttonEffect;
    }
}
