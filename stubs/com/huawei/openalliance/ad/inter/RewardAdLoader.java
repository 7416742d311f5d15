// Stand-in for Huawei's ads kit (RewardAdLoader): loads reward videos for its ad ids, no network.
package com.huawei.openalliance.ad.inter;

import android.content.Context;

import com.huawei.openalliance.ad.inter.data.IRewardAd;
import com.huawei.openalliance.ad.inter.data.RewardAd;
import com.huawei.openalliance.ad.inter.listeners.RewardAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RewardAdLoader {
    private final String[] adIds;
    private RewardAdListener listener;

    public RewardAdLoader(Context context, String[] adIds) {
        this.adIds = adIds;
    }

    public void setListener(RewardAdListener listener) {
        this.listener = listener;
    }

    /** Answers up to count ads per ad id, or NO_FILL. */
    public void loadAds(final int count, boolean test) {
        AdStandIn.answer(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (AdStandIn.isNoFill() || adIds == null || adIds.length == 0) {
                    listener.onAdFailed(AdStandIn.NO_FILL);
                    return;
                }
                Map<String, List<IRewardAd>> ads = new HashMap<>();
                for (String id : adIds) {
                    List<IRewardAd> list = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        list.add(new RewardAd(id));
                    }
                    ads.put(id, list);
                }
                listener.onAdsLoaded(ads);
            }
        });
    }
}
