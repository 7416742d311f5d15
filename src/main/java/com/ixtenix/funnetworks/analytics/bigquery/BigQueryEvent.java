/*
 * Builds one analytics event as a JSON object. A Builder collects the group and event ids, an
 * optional elapsed time, up to five parameters and custom data. build(Context) then adds the
 * build-time timestamp, the package name, FunNetworks' uid, the "udid" and the version code, and
 * wraps the object in a BigQueryEvent. BigQueryTracker reads the object through toJSON when it
 * posts a batch.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event: group and event id, the moment it happened, who sent it and up to five
 * parameters and custom data.
 */
public class BigQueryEvent {

    private final JSONObject json;

    private BigQueryEvent(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns the stored object itself, so a caller's changes to it alter this event.
     */
    public JSONObject toJSON() {
        return json;
    }

    public static class Builder {
        private final String groupId;
        private final String eventId;
        private Long elapsedTime;
        /**
         * Slot i is written as key "p" + (i + 1); for example, setP3 fills slot 2, which becomes
         * "p3".
         */
        private final String[] params = new String[5];
        private String customData;

        public Builder(String groupId, String eventId) {
            this.groupId = groupId;
            this.eventId = eventId;
        }

        public Builder setElapsedTime(Long elapsedTime) {
            this.elapsedTime = elapsedTime;
            return this;
        }

        public Builder setP1(String p1) {
            params[0] = p1;
            return this;
        }

        public Builder setP2(String p2) {
            params[1] = p2;
            return this;
        }

        public Builder setP3(String p3) {
            params[2] = p3;
            return this;
        }

        public Builder setP4(String p4) {
            params[3] = p4;
            return this;
        }

        public Builder setP5(String p5) {
            params[4] = p5;
            return this;
        }

        public Builder setCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public BigQueryEvent build(Context context) {
            JSONObject json = new JSONObject();
            try {
                json.put("gid", groupId);
                json.put("eid", eventId);
                // "ts" is taken when build runs, not when the Builder was created.
                json.put("ts", System.currentTimeMillis());
                json.put("appId", context.getPackageName());
                json.put("uid", FunNetworks.getUID());
                json.put("udid", Util.getUDID(context, false));
                json.put("vc", Util.getVersionCode(context));
                if (elapsedTime != null) {
                    json.put("eT", elapsedTime);
                }
                // Unset slots, an unset elapsed time and unset custom data are left out, so which
                // keys appear varies from event to event.
                for (int i = 0; i < params.length; i++) {
                    if (params[i] != null) {
                        json.put("p" + (i + 1), params[i]);
                    }
                }
                if (customData != null) {
                    json.put("data", customData);
                }
            } catch (JSONException e) {
                // Turns the checked JSONException into an unchecked one, so callers of build need
                // no catch.
                throw new IllegalStateException(e);
            }
            return new BigQueryEvent(json);
        }
    }
}
