/*
 * Builds a Rank from the JSON nickName, image and zvalue fields; a missing zvalue becomes 0.
 */
package com.dranoro.bean;

import org.json.JSONObject;

public class Rank {
    public String name;
    public String url;
    public int z;

    public static Rank fromJSON(JSONObject json) {
        Rank rank = new Rank();
        rank.name = json.optString("nickName");
        rank.url = json.optString("image");
        rank.z = json.optInt("zvalue");
        return rank;
    }
}
