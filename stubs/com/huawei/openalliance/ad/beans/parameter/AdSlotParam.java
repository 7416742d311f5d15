// Stand-in for Huawei's ads kit (AdSlotParam): what a splash request asks for.
package com.huawei.openalliance.ad.beans.parameter;

import java.util.ArrayList;
import java.util.List;

public class AdSlotParam {
    private final List<String> adIds;

    private AdSlotParam(Builder b) {
        adIds = new ArrayList<>(b.adIds);
    }

    public List<String> getAdIds() {
        return adIds;
    }

    public static class Builder {
        private List<String> adIds = new ArrayList<>();

        public Builder setAdIds(List<String> ids) {
            adIds = ids;
            return this;
        }

        public Builder setTest(boolean value) {
            return this;
        }

        public Builder setDeviceType(int value) {
            return this;
        }

        public Builder setOrientation(int value) {
            return this;
        }

        public AdSlotParam build() {
            return new AdSlotParam(this);
        }
    }
}
