package com.mirolia.ul;

import android.app.Activity;

import com.eclipsesource.json.JsonObject;

public class CommonBaseSdk {

    /**
     * The game's Activity, set by the caller before CommonUlWebView is first used.
     */
    public static Activity sActivity;

    /**
     * The member's string value, or defaultValue when the key is missing.
     */
    public static String GetJsonVal(JsonObject obj, String key, String defaultValue) {
        return obj.getString(key, defaultValue);
    }
}
