package com.ixtenix.promo.news.manual;

import java.util.ArrayList;
import java.util.List;

/**
 * Manual news' own data: its placement policy (null: the default placement only) and the button
 * handlers of its creatives.
 */
public class ManualNewsData {
    private final ManualNewsPlacementPolicy placementPolicy;
    private final List<ManualNewsButtonHandler> buttonHandlers = new ArrayList<ManualNewsButtonHandler>();

    public ManualNewsData(ManualNewsPlacementPolicy placementPolicy) {
        this.placementPolicy = placementPolicy;
    }

    public ManualNewsPlacementPolicy getPlacementPolicy() {
        return placementPolicy;
    }

    public List<ManualNewsButtonHandler> getButtonHandlers() {
        return buttonHandlers;
    }
}
