// Stand-in for the APICloud engine's call context, which is not served by any registry: it
// holds one JS call's parameters and hands every reply to the JS callback the engine gave it.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

    /** The JS side's callback: err is null on success; delete says the callback is done. */
    public interface Callback {
        void reply(JSONObject ret, JSONObject err, boolean delete);
    }

    private final JSONObject params;
    private final Callback callback;

    public UZModuleContext(JSONObject params, Callback callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public boolean optBoolean(String name, boolean def) {
        return params.optBoolean(name, def);
    }

    public int optInt(String name, int def) {
        return params.optInt(name, def);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public void success(JSONObject ret, boolean delete) {
        callback.reply(ret, null, delete);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.reply(ret, err, delete);
    }
}
