// Stand-in for Huawei's ads kit (AdActionListener): show and click callbacks of a splash ad.
package com.huawei.openalliance.ad.inter.listeners;

public interface AdActionListener {
    void onAdShowed();

    void onAdClick();
}
