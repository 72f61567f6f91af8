/*
 * Holds one ad package's fields and converts them to and from JSON, with adId and apk the only
 * keys that reading requires. It is Serializable so it can travel as the "APPINFO" extra of the
 * download intent.
 */
package org.cocos2dx.utiljfcp.ad;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ad package to download: bUrl + apk is fetched, and apk keys its task and cache rows.
 */
public class AdItem implements Serializable {
    public int adId;
    public String apk;
    public String bUrl;
    public String name;
    public String pkg;
    public int op;

    /**
     * The AdItem kept as JSON, or null when json is empty or holds no adId and apk.
     */
    public static AdItem fromJsonString(String json) {
        // A missing adId or apk makes getInt or getString throw, which turns into the null result;
        // the other keys fall back to the opt defaults.
        try {
            JSONObject o = new JSONObject(json);
            AdItem ai = new AdItem();
            ai.adId = o.getInt("adId");
            ai.apk = o.getString("apk");
            ai.bUrl = o.optString("bUrl");
            ai.name = o.optString("name");
            ai.pkg = o.optString("pkg");
            ai.op = o.optInt("op");
            return ai;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * This AdItem as JSON, as fromJsonString reads it.
     */
    public String toJsonString() {
        try {
            // Writes the same six keys that fromJsonString reads, so the round trip keeps every
            // field.
            return new JSONObject().put("adId", adId).put("apk", apk).put("bUrl", bUrl).put("name", name)
                    .put("pkg", pkg).put("op", op).toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
