/*
 * Helpers shared by the tests and LaunchApp. They launch MainActivity through manifest resolution,
 * find its WebView, stand in for the page finishing its load, and read back the last evaluated
 * script and the call log. The shadow WebView records loads and scripts without running them, so
 * finishPageLoad calls the activity's own WebViewClient instead.
 */
package com.bradavex.sync.space.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts MainActivity as the manifest declares it and plays the WebView's part that Robolectric leaves out. */
final class AppHost {
    /**
     * Must match the app's package, because intent resolution and the settings URI checks both use
     * it.
     */
    static final String PACKAGE = "com.bradavex.sync.space.android";

    private AppHost() {}

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The manifest's intent filters pick the activity, as the launcher or a browser would. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // setPackage limits resolution to this app. If no filter matches, info is null and the
        // test fails on the next line.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
            .resolveActivity(intent.setPackage(PACKAGE), 0);
        intent.setClassName(PACKAGE, info.activityInfo.name);
        // setup() takes the activity through create, start and resume, so the startup permission
        // request and the first appState event have already happened.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static WebView webView(Activity activity) {
        // Assumes the WebView is the first child of the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** What the WebView does when its page has loaded. */
    static void finishPageLoad(WebView webView) {
        // Uses the last loaded URL, so it has to follow at least one load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    }

    static String lastScript(WebView webView) {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The lines logged under the call diagnostics tag, in order. */
    static List<String> callLog() {
        List<String> lines = new ArrayList<>();
        // Only entries under "SyncSpaceCall" are collected, the same tag AndroidBridge logs under.
        // They come back in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SyncSpaceCall")) lines.add(item.msg);
        return lines;
    }
}
