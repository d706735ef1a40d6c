/*
 * Runs a single launch as a JUnit test so that Robolectric provides the Android runtime. Its
 * result is printed rather than asserted, so it fails only if the launch itself throws.
 */
package com.bradavex.sync.space.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=LaunchApp`, or with
 * -Dsyncspace.uri=syncspace://oauth?code=abc to open that link. It starts MainActivity from the
 * intent the manifest resolves, lets the page load finish and prints the URL the WebView was
 * asked to load and the script sent to the page. Not named *Test, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() {
        // With no property set, the app starts the way the launcher starts it.
        String uri = System.getProperty("syncspace.uri", "");
        // A given URI is sent as a browsable VIEW intent, as a browser would send it, so the
        // manifest's filter for that scheme has to accept it.
        Intent intent = uri.isBlank()
            ? AppHost.launcherIntent()
            : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        WebView webView = AppHost.webView(AppHost.launch(intent).get());
        // Finishing the load is what sends the ready event and any pending navigation, so the
        // printed script reflects both.
        AppHost.finishPageLoad(webView);
        System.out.println("LOADED_URL " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("PAGE_SCRIPT " + AppHost.lastScript(webView));
    }
}
