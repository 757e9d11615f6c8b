// Stand-in for the APICloud engine's sync return value, which is not served by any registry.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class ModuleResult {

    private final JSONObject result;

    public ModuleResult(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return result;
    }
}
