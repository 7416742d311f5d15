package com.ixtenix.funnetworks;

/**
 * Why the grid is fetched; any reason but NONE fetches it even while it is fresh and is sent
 * with the request.
 */
public enum GridRefreshReason {
    NONE,
    GENDER_CHANGE
}
