package com.bradavex.sync.space.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Loaded on a fresh start; handleOAuthDeepLink also starts from this URL, clearing its query
     * before it adds its own parameters.
     */
    public static final String WEB_APP_URL = "https://webapp.example/sync-space/";
    /**
     * Compared without regard to case, either exactly or as a suffix after a dot (see
     * isTrustedHost).
     */
    public static final String TRUSTED_HOST = "webapp.example";
    /**
     * Both channel IDs are registered in createNotificationChannel: this one at default
     * importance, the message channel at high importance.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "syncspace_general";
    public static final String MESSAGE_NOTIFICATION_CHANNEL_ID = "syncspace_messages";

    /**
     * REQ_FILE and REQ_DIALER_ROLE come back through onActivityResult, and REQ_PERMISSIONS through
     * onRequestPermissionsResult; every runtime permission request in this class shares that one
     * code.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_PERMISSIONS = 1002;
    private static final int REQ_DIALER_ROLE = 1003;

    private WebView webView;
    private AndroidBridge bridge;
    /**
     * The page's open file chooser callback; it is answered and set to null in onActivityResult,
     * or answered with null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * The web permission request and the geolocation callback are parked here while the system
     * permission dialog is open, then cleared and answered in onRequestPermissionsResult.
     */
    private PermissionRequest pendingWebPermissionRequest;
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * The launch intent is held until the first onPageFinished, so its notification extras reach a
     * page that has loaded.
     */
    private Intent pendingNavigationIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // configureWebView must run before the deep-link handling below, because
        // handleOAuthDeepLink returns false while webView is null.
        createNotificationChannel();
        configureWebView();
        requestUsefulRuntimePermissions();

        pendingNavigationIntent = getIntent();

        // On a fresh start an OAuth link replaces the default load. On recreation the saved
        // history comes back, and a link still on the intent is applied; handleOAuthDeepLink
        // clears its data once it is used.
        if (savedInstanceState == null) {
            if (!handleOAuthDeepLink(getIntent())) {
                webView.loadUrl(WEB_APP_URL);
            }
        } else {
            webView.restoreState(savedInstanceState);
            handleOAuthDeepLink(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stores app_foreground=true while the activity is resumed and false from onPause; apply()
        // writes asynchronously.
        getSharedPreferences("syncspace_push_state", MODE_PRIVATE)
            .edit()
            .putBoolean("app_foreground", true)
            .apply();
        if (bridge != null) bridge.onResume();
    }

    @Override
    protected void onPause() {
        getSharedPreferences("syncspace_push_state", MODE_PRIVATE)
            .edit()
            .putBoolean("app_foreground", false)
            .apply();
        if (bridge != null) bridge.onPause();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes a later getIntent(), for example after recreation, return this intent.
        // OAuth links take precedence, and only intents that are not OAuth links go on to
        // navigation delivery.
        setIntent(intent);
        if (!handleOAuthDeepLink(intent)) {
            deliverNotificationNavigation(intent);
        }
    }

    private boolean handleOAuthDeepLink(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || webView == null) return false;
        if (!"syncspace".equalsIgnoreCase(uri.getScheme())
            || !"oauth".equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        Uri.Builder target = Uri.parse(WEB_APP_URL).buildUpon().clearQuery();
        String code = uri.getQueryParameter("code");
        String error = uri.getQueryParameter("error");
        if (code != null && !code.isBlank()) target.appendQueryParameter("oauthCode", code);
        if (error != null && !error.isBlank()) target.appendQueryParameter("oauthError", error);
        webView.loadUrl(target.build().toString());
        // The link is used once: a recreated activity keeps this intent and must not send the
        // code again.
        intent.setData(null);
        return true;
    }

    /**
     * Builds {type:'notificationNavigation', data:{...}} and fires it at the page. For example,
     * the action OPEN_SYNCSPACE_CALENDAR with no syncspaceNavigation extra gives
     * {"destination":"CALENDAR"}.
     */
    private void deliverNotificationNavigation(Intent intent) {
        if (intent == null || webView == null) return;
        String destination = intent.getStringExtra("syncspaceNavigation");
        if (destination == null && "OPEN_SYNCSPACE_CALENDAR".equals(intent.getAction())) {
            destination = "CALENDAR";
        }
        String groupChatId = intent.getStringExtra("groupChatId");
        boolean openNotifications = intent.getBooleanExtra("openNotifications", false);
        // The method returns here, leaving the intent untouched, when no navigation extra is
        // present. A blank groupChatId still passes this check but is left out of data below.
        if (destination == null && groupChatId == null && !openNotifications) return;

        try {
            JSONObject data = new JSONObject();
            if (groupChatId != null && !groupChatId.isBlank()) data.put("groupChatId", groupChatId);
            if (openNotifications) data.put("openNotifications", true);
            if (destination != null) data.put("destination", destination);
            JSONObject message = new JSONObject();
            message.put("type", "notificationNavigation");
            message.put("data", data);
            // JSONObject.quote turns the JSON text into a JavaScript string literal, so the page
            // parses the values as data and they are not spliced in as code.
            String js = "window.dispatchEvent(new CustomEvent('syncspace-native',{detail:JSON.parse(" + JSONObject.quote(message.toString()) + ")}));";
            webView.evaluateJavascript(js, null);
        } catch (JSONException ignored) {
        } finally {
            // The extras are removed even after a JSONException, so the same intent does not
            // navigate twice, for example once from onNewIntent and again from onPageFinished.
            intent.removeExtra("syncspaceNavigation");
            intent.removeExtra("groupChatId");
            intent.removeExtra("openNotifications");
        }
    }

    /**
     * Package-private entry point for other classes. A blank URL is ignored, and a
     * RuntimeException other than the ActivityNotFoundException that openExternal already handles
     * ends in a toast.
     */
    void openExternalFromBridge(String url) {
        if (url == null || url.isBlank()) return;
        try {
            openExternal(Uri.parse(url));
        } catch (RuntimeException e) {
            Toast.makeText(this, "Unable to open sign-in page", Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        // The WebView is built in code and becomes the whole content view.
        webView = new WebView(this);
        webView.setBackgroundColor(Color.WHITE);
        setContentView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        // Appends an app marker to the default user agent so that requests from this app can be
        // told apart.
        settings.setUserAgentString(settings.getUserAgentString() + " SyncSpaceAndroid/0.1.0");
        settings.setSafeBrowsingEnabled(true);
        // Mixed content is blocked and third-party cookies are refused, while first-party cookies
        // stay enabled.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        CookieManager.getInstance().setAcceptCookie(true);

        bridge = new AndroidBridge(this, webView);
        // Exposed to every page this WebView loads as window.SyncSpaceAndroid; it is removed again
        // in onDestroy.
        webView.addJavascriptInterface(bridge, "SyncSpaceAndroid");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads go through handleNavigation; returning true cancels the load
                // inside the WebView.
                return handleNavigation(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigation(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page load. emitReady is called each time, but the
                // pending intent is delivered only once because the field is cleared first.
                bridge.emitReady();
                Intent navigationIntent = pendingNavigationIntent;
                if (navigationIntent != null) {
                    pendingNavigationIntent = null;
                    deliverNotificationNavigation(navigationIntent);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = consoleMessage == null ? "" : consoleMessage.message();
                // Page console lines that carry the [SyncSpaceCall] tag are copied into the call
                // diagnostics; all messages still get the default handling.
                if (message != null && message.contains("[SyncSpaceCall]")) {
                    recordCallDiagnostic(message);
                }
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> filePathCallback,
                FileChooserParams fileChooserParams)
            {
                // An older chooser that is still open gets null, so the page's earlier callback is
                // not left waiting.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = filePathCallback;
                Intent intent;
                try {
                    intent = fileChooserParams.createIntent();
                } catch (RuntimeException e) {
                    // Fallback used when the page's chooser parameters cannot build an intent: any
                    // openable document of any type.
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                }
                try {
                    startActivityForResult(intent, REQ_FILE);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // With no picker activity the callback is dropped and false is returned, so
                    // the WebView treats the chooser as not shown.
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, "No file picker is available", Toast.LENGTH_LONG).show();
                    return false;
                }
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Runs handleWebPermissionRequest on the main thread.
                runOnUiThread(() -> handleWebPermissionRequest(request));
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Origins that fail the host test are denied, and permission is granted at once
                // when either location permission is already held. Otherwise the callback is
                // parked until the system dialog answers. The retain flag is false each time, so
                // the WebView asks again on the next request.
                if (!isTrustedOrigin(origin)) {
                    callback.invoke(origin, false, false);
                    return;
                }
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                    return;
                }
                pendingGeoOrigin = origin;
                pendingGeoCallback = callback;
                requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                }, REQ_PERMISSIONS);
            }
        });

        // Downloads are handed to an external viewer rather than fetched inside the WebView.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (url != null) openExternal(Uri.parse(url));
        });
    }

    /**
     * Returns false to let the WebView load and true to cancel. A null URI is cancelled. https on
     * TRUSTED_HOST or one of its subdomains stays inside, while http on the same host, or a
     * mailto: link, opens externally.
     */
    private boolean handleNavigation(Uri uri) {
        if (uri == null) return true;
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme) && isTrustedHost(uri.getHost())) return false;
        if ("about".equalsIgnoreCase(scheme)) return false;
        openExternal(uri);
        return true;
    }

    /**
     * Denies when the origin's host fails isTrustedHost. Video capture maps to CAMERA and audio
     * capture to RECORD_AUDIO, each added only if not yet granted. When nothing is missing, every
     * requested resource is granted at once; otherwise the request waits for the system dialog.
     */
    private void handleWebPermissionRequest(PermissionRequest request) {
        Uri origin = request.getOrigin();
        recordCallDiagnostic("WEB_PERMISSION_REQUEST origin=" + origin
            + " resources=" + Arrays.toString(request.getResources()));
        if (origin == null || !isTrustedHost(origin.getHost())) {
            request.deny();
            return;
        }

        List<String> permissionsToRequest = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                && checkSelfPermissionCompat(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                && checkSelfPermissionCompat(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        if (permissionsToRequest.isEmpty()) {
            recordCallDiagnostic("WEB_PERMISSION_GRANTED_IMMEDIATELY resources="
                + Arrays.toString(request.getResources()));
            request.grant(request.getResources());
        } else {
            pendingWebPermissionRequest = request;
            requestPermissions(permissionsToRequest.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    private boolean isTrustedOrigin(String origin) {
        // A string that cannot be parsed counts as not matching.
        try { return isTrustedHost(Uri.parse(origin).getHost()); }
        catch (RuntimeException e) { return false; }
    }

    /**
     * With TRUSTED_HOST equal to "x", the hosts "x", "X" and "a.x" match. "ax" does not, because
     * the suffix includes the leading dot.
     */
    private boolean isTrustedHost(String host) {
        if (host == null) return false;
        return TRUSTED_HOST.equalsIgnoreCase(host)
            || host.toLowerCase().endsWith("." + TRUSTED_HOST);
    }

    @SuppressWarnings("deprecation")
    private int checkSelfPermissionCompat(String permission) {
        return checkSelfPermission(permission);
    }

    /**
     * Either fine or coarse location is enough.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermissionCompat(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermissionCompat(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asked once at creation. POST_NOTIFICATIONS is requested only on API 33 and above, where it
     * is a runtime permission; microphone access is requested on every version. The answers arrive
     * in onRequestPermissionsResult like all the others.
     */
    private void requestUsefulRuntimePermissions() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermissionCompat(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (checkSelfPermissionCompat(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!missing.isEmpty()) {
            requestPermissions(missing.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    /**
     * Runs on every onCreate. Creating a channel whose ID already exists updates its name and
     * description but keeps the importance the user has set.
     */
    private void createNotificationChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            "SyncSpace notifications",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Notifications requested by the SyncSpace web application");
        manager.createNotificationChannel(channel);

        NotificationChannel messageChannel = new NotificationChannel(
            MESSAGE_NOTIFICATION_CHANNEL_ID,
            "Chat messages",
            NotificationManager.IMPORTANCE_HIGH
        );
        messageChannel.setDescription("New SyncSpace chat messages");
        manager.createNotificationChannel(messageChannel);
    }

    /**
     * Only ActivityNotFoundException is caught here; it shows a short toast.
     */
    private void openExternal(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No application can open this link", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing below API 29 (Q). When the role is unavailable, the method only logs. The
     * user's answer comes back in onActivityResult under REQ_DIALER_ROLE.
     */
    void requestDialerRoleForProspectCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        RoleManager roleManager = (RoleManager) getSystemService(ROLE_SERVICE);
        if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_DIALER)) {
            recordCallDiagnostic("PROSPECT_DIALER_ROLE_UNAVAILABLE");
            return;
        }
        startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER), REQ_DIALER_ROLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The role result is logged, a toast follows only on RESULT_OK, and the method returns
        // before the file-chooser branch.
        if (requestCode == REQ_DIALER_ROLE) {
            recordCallDiagnostic("PROSPECT_DIALER_ROLE_RESULT granted=" + (resultCode == RESULT_OK));
            if (resultCode == RESULT_OK) {
                Toast.makeText(
                    this,
                    "TailorBOT is now the default phone app. Tap Call again to run the recording test.",
                    Toast.LENGTH_LONG
                ).show();
            }
            return;
        }
        // Ignores other codes and the case where no chooser is pending. A cancelled pick delivers
        // null, so the page's callback still completes.
        if (requestCode != REQ_FILE || fileCallback == null) return;
        Uri[] result = null;
        if (resultCode == RESULT_OK) result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        fileCallback.onReceiveValue(result);
        fileCallback = null;
    }

    /**
     * Falls back to the platform log under the SyncSpaceCall tag while no bridge exists.
     */
    private void recordCallDiagnostic(String message) {
        if (bridge != null) bridge.logVoiceCall(message);
        else Log.i("SyncSpaceCall", message);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_PERMISSIONS) return;

        StringBuilder results = new StringBuilder("RUNTIME_PERMISSION_RESULT ");
        // Produces, for example, "RUNTIME_PERMISSION_RESULT android.permission.CAMERA=GRANTED,
        // android.permission.RECORD_AUDIO=DENIED". A permission with no matching entry in
        // grantResults is logged as DENIED.
        for (int i = 0; i < permissions.length; i++) {
            if (i > 0) results.append(", ");
            results.append(permissions[i]).append('=')
                .append(i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED
                    ? "GRANTED" : "DENIED");
        }
        recordCallDiagnostic(results.toString());

        // Because all requests share REQ_PERMISSIONS, any permission result settles whichever web
        // request is pending. It grants all of that request's resources only when every returned
        // result is granted.
        if (pendingWebPermissionRequest != null) {
            PermissionRequest request = pendingWebPermissionRequest;
            pendingWebPermissionRequest = null;
            // An empty result means Android cancelled the request, which grants nothing.
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) allGranted = false;
            if (allGranted) request.grant(request.getResources());
            else request.deny();
        }

        if (pendingGeoCallback != null) {
            GeolocationPermissions.Callback callback = pendingGeoCallback;
            String origin = pendingGeoOrigin;
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
            // Answers from the current location state rather than from grantResults, so holding
            // either fine or coarse location is enough, whichever request produced this result.
            callback.invoke(origin, hasLocationPermission(), false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView history and leaves the activity only when there is
        // none left.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved history is what webView.restoreState reads in onCreate.
        if (webView != null) webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The bridge is torn down and the interface is removed before the WebView is destroyed.
        if (bridge != null) bridge.destroy();
        if (webView != null) {
            webView.removeJavascriptInterface("SyncSpaceAndroid");
            webView.destroy();
        }
        super.onDestroy();
    }

    void openAppSettings() {
        // Opens this app's page in system settings through a package: URI.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
}
