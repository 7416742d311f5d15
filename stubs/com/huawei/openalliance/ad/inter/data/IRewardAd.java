// Stand-in for Huawei's ads kit (IRewardAd): one loaded reward video.
package com.huawei.openalliance.ad.inter.data;

import android.content.Context;

import com.huawei.openalliance.ad.inter.listeners.IRewardAdStatusListener;

public interface IRewardAd {
    boolean isValid();

    boolean isExpired();

    boolean hasShown();

    void setMute(boolean mute);

    void show(Context context, IRewardAdStatusListener listener);
}
