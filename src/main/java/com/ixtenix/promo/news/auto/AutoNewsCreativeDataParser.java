package com.ixtenix.promo.news.auto;

import com.ixtenix.promo.news.NewsCreativeDataParser;

/**
 * Auto news creatives carry the common fields only.
 */
public class AutoNewsCreativeDataParser extends NewsCreativeDataParser {
}
