/*
 * Stand-in for PhoneGap's DroidGap, which no registry here serves: a small working replacement
 * with only the members the app calls. init() puts a WebView on the screen, loadUrl() loads into it.
 */
package com.phonegap;

import android.app.Activity;
import android.webkit.WebView;

public class DroidGap extends Activity {
    private WebView appView;

    public void init() {
        appView = new WebView(this);
        // PhoneGap pages run on JavaScript.
        appView.getSettings().setJavaScriptEnabled(true);
        setContentView(appView);
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }
}
