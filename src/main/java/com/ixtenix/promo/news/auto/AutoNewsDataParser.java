package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsDataParser;

/**
 * Reads the grid reply's "autoNews" section.
 */
public class AutoNewsDataParser extends NewsDataParser {
    @Override
    protected String getSectionName() {
        return SECTION_AUTO;
    }
}
