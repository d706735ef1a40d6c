/*
 * Robolectric tests of MainActivity as it looks from outside. They check what the WebView loads,
 * which interface and channels exist, and how permissions, links, downloads, file picks, back
 * presses and lifecycle changes are handled. Page-facing effects are read from the last evaluated
 * script, and Android-facing effects from shadows of started activities and requested permissions.
 * Platform pieces Robolectric lacks are replaced here: a proxy WebView provider for file-chooser
 * results, and FileChooserParams and PermissionRequest subclasses that record what they were given
 * or answered.
 */
package com.bradavex.sync.space.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must equal the request code MainActivity uses for its startup permission request, as the
     * first test asserts.
     */
    private static final int REQ_PERMISSIONS = 1002;

    @Test
    public void launcherStartLoadsWebAppWithBridgeChannelsAndPermissions() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebView webView = AppHost.webView(activity);
        assertEquals(MainActivity.WEB_APP_URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("SyncSpaceAndroid") instanceof AndroidBridge);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(MainActivity.NOTIFICATION_CHANNEL_ID));
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            manager.getNotificationChannel(MainActivity.MESSAGE_NOTIFICATION_CHANNEL_ID).getImportance());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(REQ_PERMISSIONS, request.requestCode);
        // The startup request asks for notifications and the microphone, in that order.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO},
            request.requestedPermissions);

        AppHost.finishPageLoad(webView);
        // The ready event is sent only after the page finishes loading, not when the WebView is
        // created.
        assertTrue(AppHost.lastScript(webView).contains("{\\\"type\\\":\\\"ready\\\"}"));
    }

    @Test
    public void oauthCallbackLoadsWebAppWithCodeOrError() {
        // The code arrives still percent-encoded and is appended unchanged, so "abc%201" appears
        // as-is in the oauthCode parameter.
        ActivityController<MainActivity> controller = AppHost.launch(
            new Intent(Intent.ACTION_VIEW, Uri.parse("syncspace://oauth?code=abc%201")));
        assertEquals(MainActivity.WEB_APP_URL + "?oauthCode=abc%201",
            shadowOf(AppHost.webView(controller.get())).getLastLoadedUrl());
        // Recreation (rotation) restores the page; the used code is not sent again.
        controller.recreate();
        WebView webView = AppHost.webView(controller.get());
        // The recreated WebView has no recorded load at all, which shows the page was restored
        // rather than loaded again with the code.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        // An error together with an empty code produces only the oauthError parameter.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("syncspace://oauth?error=denied&code=")));
        assertEquals(MainActivity.WEB_APP_URL + "?oauthError=denied", shadowOf(webView).getLastLoadedUrl());

        // Only syncspace://oauth is a sign-in callback; another link leaves the page alone.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("syncspace://other?code=x")));
        // An unchanged last URL means the non-oauth link caused no load.
        assertEquals(MainActivity.WEB_APP_URL + "?oauthError=denied", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void notificationExtrasReachThePageOnceAfterItLoads() {
        Intent launch = AppHost.launcherIntent()
            .putExtra("syncspaceNavigation", "TASKS").putExtra("openNotifications", true);
        ActivityController<MainActivity> controller = AppHost.launch(launch);
        WebView webView = AppHost.webView(controller.get());
        // Launch extras are held back while the page is still loading.
        assertFalse(AppHost.lastScript(webView).contains("notificationNavigation"));

        AppHost.finishPageLoad(webView);
        String script = AppHost.lastScript(webView);
        assertTrue(script, script.contains("notificationNavigation")
            && script.contains("\\\"destination\\\":\\\"TASKS\\\"") && script.contains("openNotifications"));
        // A second load finish sends nothing, so the held extras are delivered only once.
        AppHost.finishPageLoad(webView);
        assertFalse(AppHost.lastScript(webView).contains("notificationNavigation"));

        // A running activity gets the event at once; the calendar action names its destination.
        controller.newIntent(new Intent().putExtra("groupChatId", "g7"));
        assertTrue(AppHost.lastScript(webView).contains("\\\"groupChatId\\\":\\\"g7\\\""));
        // This action has no extras, yet it becomes the CALENDAR destination.
        controller.newIntent(new Intent("OPEN_SYNCSPACE_CALENDAR"));
        assertTrue(AppHost.lastScript(webView).contains("\\\"destination\\\":\\\"CALENDAR\\\""));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void onlyTrustedHttpsAndAboutStayInTheWebView() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebView webView = AppHost.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        shadowOf(activity).clearNextStartedActivities();
        // The host match ignores case and accepts subdomains. Neither case starts an activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://webapp.example/a"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://Docs.WebApp.example/b"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "about:blank"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Plain http, a host that only ends in the same letters, and mailto all leave the WebView
        // as VIEW intents carrying the exact URL.
        for (String url : new String[]{"http://webapp.example/", "https://otherwebapp.example/", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }

        // A download is handed to an outside VIEW intent for its URL rather than fetched in the
        // app.
        shadowOf(webView).getDownloadListener().onDownloadStart(
            "https://webapp.example/report.pdf", "agent", "attachment", "application/pdf", 10);
        assertEquals("https://webapp.example/report.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void fileChooserReturnsPickedFilesOrNullWhenCancelled() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebChromeClient chrome = shadowOf(AppHost.webView(activity)).getWebChromeClient();
        List<Uri[]> results = new ArrayList<>();
        ValueCallback<Uri[]> callback = results::add;

        // Returning true means the activity now owns the callback and must answer it exactly once.
        assertTrue(chrome.onShowFileChooser(AppHost.webView(activity), callback, new ChooserParams()));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The WebView provider's part of parseResult, which Robolectric has no provider for.
        WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
            (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        Object provider = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        // The proxy provider makes parseResult return the picked data URI. The finally block
        // resets the provider so later tests don't inherit it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        try {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://files/1")));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        assertArrayEquals(new Uri[]{Uri.parse("content://files/1")}, results.get(0));

        // A cancelled pick answers the callback with null. The count of two shows that each
        // chooser was answered once.
        chrome.onShowFileChooser(AppHost.webView(activity), callback, new ChooserParams());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
            Activity.RESULT_CANCELED, null);
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }

    @Test
    public void pageMediaAndLocationNeedTrustedHostAndAndroidPermission() {
        // The startup permissions are held, so no other request is open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebChromeClient chrome = shadowOf(AppHost.webView(activity)).getWebChromeClient();

        PageRequest microphone = new PageRequest("https://webapp.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(microphone);
        // The app's own host gets the microphone at once, because RECORD_AUDIO is already held.
        assertEquals("granted", microphone.answer);
        PageRequest untrusted = new PageRequest("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(untrusted);
        // Any other host is denied whatever Android permissions are held.
        assertEquals("denied", untrusted.answer);

        PageRequest camera = new PageRequest("https://app.webapp.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        // CAMERA is not held, so the answer waits for the Android request.
        assertNull(camera.answer);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granting CAMERA completes the waiting page request.
        answerPermissions(activity, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", camera.answer);
        // A request made while another is open is answered at once with empty arrays: nothing granted.
        chrome.onPermissionRequest(new PageRequest("https://webapp.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        PageRequest cancelled = new PageRequest("https://webapp.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(cancelled);
        assertEquals("denied", cancelled.answer);
        // Denying closes the open request, so the location prompts below start with none pending.
        answerPermissions(activity, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});

        List<String> geo = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", (origin, allow, retain) -> geo.add(origin + allow));
        chrome.onGeolocationPermissionsShowPrompt("https://webapp.example", (origin, allow, retain) -> geo.add(origin + allow));
        // Only the other origin has an answer so far, a refusal given without asking Android. The
        // app's origin waits for the location request.
        assertEquals(List.of("https://evil.examplefalse"), geo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        answerPermissions(activity,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
            new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("https://evil.examplefalse", "https://webapp.exampletrue"), geo);
    }

    @Test
    public void backStepsThroughHistoryThatSurvivesRecreation() {
        ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
        // The two pages the WebView has shown.
        shadowOf(AppHost.webView(controller.get())).pushEntryToHistory(MainActivity.WEB_APP_URL);
        shadowOf(AppHost.webView(controller.get())).pushEntryToHistory(MainActivity.WEB_APP_URL + "chat");
        controller.recreate();
        WebView webView = AppHost.webView(controller.get());

        controller.get().onBackPressed();
        // With history left, back goes back one page and the activity stays open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());
        controller.get().onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void callConsoleLinesAndPermissionResultsAreLoggedAsSyncSpaceCall() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent()).get();
        WebChromeClient chrome = shadowOf(AppHost.webView(activity)).getWebChromeClient();
        // Only console lines carrying the call prefix are logged. The plain line is dropped.
        chrome.onConsoleMessage(new ConsoleMessage("[SyncSpaceCall] dialing", "app.js", 1, ConsoleMessage.MessageLevel.LOG));
        chrome.onConsoleMessage(new ConsoleMessage("page ready", "app.js", 2, ConsoleMessage.MessageLevel.LOG));
        activity.onRequestPermissionsResult(REQ_PERMISSIONS,
            new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
            new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        // Permission results are logged as one line in request order, with GRANTED or DENIED for
        // each.
        assertEquals(List.of("[SyncSpaceCall] dialing",
            "RUNTIME_PERMISSION_RESULT android.permission.RECORD_AUDIO=GRANTED, android.permission.CAMERA=DENIED"),
            AppHost.callLog());
    }

    @Test
    public void foregroundFlagAndPageFollowResumeAndPause() {
        ActivityController<MainActivity> controller = AppHost.launch(AppHost.launcherIntent());
        WebView webView = AppHost.webView(controller.get());
        // Pause and resume write app_foreground to these preferences.
        SharedPreferences state = controller.get()
            .getSharedPreferences("syncspace_push_state", Context.MODE_PRIVATE);
        // The default passed to getBoolean is the opposite of the expected value, so a missing key
        // fails the check.
        assertTrue(state.getBoolean("app_foreground", false));
        assertTrue(AppHost.lastScript(webView).contains("\\\"foreground\\\":true"));

        controller.pause();
        // The default is true here for the same reason, so a missing key fails the check.
        assertFalse(state.getBoolean("app_foreground", true));
        assertTrue(AppHost.lastScript(webView).contains("\\\"foreground\\\":false"));
    }

    /** Answers the open runtime permission request the way Android's permission controller does. */
    private static void answerPermissions(Activity activity, String[] names, int[] results) {
        // The request appears as a started activity with ACTION_REQUEST_PERMISSIONS. Its result
        // carries matching names and results arrays.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private static final class ChooserParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * The activity starts this intent, and the test checks its action.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** A page's camera or microphone request, as the WebView hands it over. */
    private static final class PageRequest extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Stays null until grant or deny is called. grant records "granted" whichever resources
         * were passed.
         */
        String answer;

        PageRequest(String origin, String resource) {
            this.origin = Uri.parse(origin);
            this.resources = new String[]{resource};
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }
}
