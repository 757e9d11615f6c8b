// Stand-in for the APICloud engine's module base class, which is not served by any registry:
// it keeps the page's web view and is told when the page closes.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    /** The engine calls this when the module's page closes. */
    protected void onClean() {
    }
}
