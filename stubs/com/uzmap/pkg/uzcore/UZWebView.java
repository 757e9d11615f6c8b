// Stand-in for the APICloud engine's web view, which is not served by any registry: it only
// holds the page's Context, as much as the module and the console need.
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class UZWebView {

    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
