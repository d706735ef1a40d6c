/*
 * Connects the WebView page to native Android features and sends native events back to it. The
 * page calls in to open links or settings, post notifications, and place or end a call.
 * ProspectInCallService's state broadcasts reach the page as events and also start or stop a short
 * test clip. Every outgoing message passes through emit, which queues a script on the UI thread
 * and drops it once destroy has set the destroyed flag. The constructor registers the receiver and
 * destroy unregisters it, so each bridge needs exactly one destroy call. playbackPlayer is shared
 * by the receiver, the clip's completion listener and destroy.
 */
package com.bradavex.sync.space.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Call;
import android.telecom.TelecomManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The object the page reaches as "SyncSpaceAndroid". The page calls its @JavascriptInterface
 * methods on the WebView's bridge thread, so work on the activity or the WebView is moved to the
 * UI thread. Messages to the page go out as 'syncspace-native' window events, the same way
 * MainActivity sends notification navigation.
 */
public final class AndroidBridge {
    /**
     * Every call diagnostic is logged under this tag, and the tests read those lines back through
     * AppHost.callLog.
     */
    private static final String TAG = "SyncSpaceCall";
    /**
     * Each notification gets its own id and PendingIntent request code, so a later one neither
     * replaces an earlier one nor overwrites its tap extras. Seeded from the clock so ids stay
     * apart across process restarts too.
     */
    private static final AtomicInteger NEXT_NOTIFICATION_ID =
        new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private final MainActivity activity;
    private final WebView webView;
    /**
     * Non-null only while the test clip is playing. startPlaybackTest checks it so it never
     * creates a second player, and stopPlaybackTest clears it before releasing the player.
     */
    private MediaPlayer playbackPlayer;
    /**
     * Checked when the queued script runs, not when emit is called, so a script queued before
     * destroy but run after it is dropped.
     */
    private boolean destroyed;

    /** Turns ProspectInCallService's state broadcasts into "callState" events for the page. */
    private final BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives -1, which matches neither ACTIVE nor DISCONNECTED, so only the
            // event is sent and the clip is left alone.
            int state = intent.getIntExtra("state", -1);
            emit(Map.of("type", "callState",
                "data", Map.of("state", state, "stateName", intent.getStringExtra("stateName"))));
            // The call's audio is already on the speaker, so the clip is heard on the call.
            if (state == Call.STATE_ACTIVE) startPlaybackTest();
            else if (state == Call.STATE_DISCONNECTED) stopPlaybackTest();
        }
    };

    /**
     * Registers the call-state receiver on the activity. Only destroy removes it.
     */
    AndroidBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        // ACTION_CALL_STATE is sent only to this package, so the receiver is not exported.
        IntentFilter filter = new IntentFilter(ProspectInCallService.ACTION_CALL_STATE);
        // The overload that takes export flags exists from API 33. Older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(callStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(callStateReceiver, filter);
        }
    }

    /**
     * Sends the page an event whose JSON is exactly {"type":"ready"}. MainActivityTest checks that
     * this appears once the page load finishes.
     */
    void emitReady() {
        emit(Map.of("type", "ready"));
    }

    /**
     * Sends an appState event with foreground true. MainActivityTest shows that resuming the
     * activity produces it.
     */
    void onResume() {
        emit(Map.of("type", "appState", "data", Map.of("foreground", true)));
    }

    void onPause() {
        emit(Map.of("type", "appState", "data", Map.of("foreground", false)));
    }

    /**
     * Call diagnostics go to Log.i under TAG rather than to the page.
     */
    void logVoiceCall(String message) {
        Log.i(TAG, message);
    }

    /** After this, no event reaches the WebView and the playback test is released. */
    void destroy() {
        // The flag is set first, so any emit still queued on the UI thread finds it and skips the
        // WebView.
        destroyed = true;
        activity.unregisterReceiver(callStateReceiver);
        // Releases the player if a clip is still playing when the activity goes away.
        stopPlaybackTest();
    }

    @JavascriptInterface
    public void openExternal(String url) {
        // Only switches to the UI thread. The URL is checked in MainActivity, and the test shows
        // that a blank URL starts no activity.
        activity.runOnUiThread(() -> activity.openExternalFromBridge(url));
    }

    @JavascriptInterface
    public void openAppSettings() {
        activity.runOnUiThread(activity::openAppSettings);
    }

    /**
     * data is the page's JSON object and may be empty. Its destination, groupChatId and
     * openNotifications travel as the tap intent's extras, which MainActivity sends back to the
     * page as a "notificationNavigation" event. A groupChatId makes it a chat message.
     */
    @JavascriptInterface
    public void showNotification(String title, String body, String data) {
        JSONObject navigation;
        try {
            // A null, blank or unparseable payload becomes an empty object, so the notification is
            // still posted, just without navigation extras.
            navigation = data == null || data.isBlank() ? new JSONObject() : new JSONObject(data);
        } catch (JSONException e) {
            navigation = new JSONObject();
        }
        Intent intent = new Intent(activity, MainActivity.class);
        String destination = navigation.optString("destination", null);
        if (destination != null) intent.putExtra("syncspaceNavigation", destination);
        String groupChatId = navigation.optString("groupChatId", null);
        // A blank groupChatId counts as no chat. Such a notification uses the general channel and
        // carries no groupChatId extra.
        boolean chatMessage = groupChatId != null && !groupChatId.isBlank();
        if (chatMessage) intent.putExtra("groupChatId", groupChatId);
        // optBoolean is false when the key is missing, so the extra is added only when the page
        // asks for it.
        if (navigation.optBoolean("openNotifications")) intent.putExtra("openNotifications", true);

        // Intent equality ignores extras, so every tap intent here would match the same
        // PendingIntent if request codes were shared. A fresh code gives each notification its own
        // extras.
        int id = NEXT_NOTIFICATION_ID.incrementAndGet();
        // FLAG_IMMUTABLE stops the receiver from filling in the intent. FLAG_UPDATE_CURRENT
        // applies this intent's extras if a PendingIntent with the same code already exists.
        PendingIntent tap = PendingIntent.getActivity(activity, id, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The channel depends on whether the payload named a chat. The test expects one
        // message-channel notification and two general ones from three posts.
        Notification notification = new Notification.Builder(activity, chatMessage
                ? MainActivity.MESSAGE_NOTIFICATION_CHANNEL_ID : MainActivity.NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.bradavex_logo_rounded)
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build();
        // Posts under the same id used as the request code, so each post adds a notification
        // instead of replacing one.
        activity.getSystemService(NotificationManager.class).notify(id, notification);
    }

    /**
     * Only the default dialer's ProspectInCallService sees the call, so without the dialer role
     * the role is asked for instead, and the page's Call is tapped again once it is held.
     */
    @JavascriptInterface
    public void startProspectCall(String phoneNumber) {
        // A null or blank number returns on the bridge thread with no log line, role request or
        // call.
        if (phoneNumber == null || phoneNumber.isBlank()) return;
        activity.runOnUiThread(() -> {
            if (!holdsDialerRole()) {
                logVoiceCall("PROSPECT_CALL_DIALER_ROLE_MISSING");
                // The call is not retried after the role is granted. The test shows a toast asking
                // the user to tap Call again, and no outgoing call.
                activity.requestDialerRoleForProspectCall();
                return;
            }
            try {
                activity.getSystemService(TelecomManager.class)
                    .placeCall(Uri.fromParts("tel", phoneNumber.trim(), null), new Bundle());
                logVoiceCall("PROSPECT_CALL_PLACED");
            } catch (SecurityException e) {
                logVoiceCall("PROSPECT_CALL_PLACE_FAILED error=" + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public boolean endProspectCall() {
        // Runs on the bridge thread and returns straight away. The test shows true while a call is
        // tracked and false once it has been removed.
        return ProspectInCallService.disconnectActiveCall();
    }

    private boolean holdsDialerRole() {
        // RoleManager exists from API 29. Below that the role never counts as held, so
        // startProspectCall always takes the role-request path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        RoleManager roleManager = (RoleManager) activity.getSystemService(Context.ROLE_SERVICE);
        // If the role service is missing, the role counts as not held.
        return roleManager != null && roleManager.isRoleHeld(RoleManager.ROLE_DIALER);
    }

    private void startPlaybackTest() {
        // A second ACTIVE broadcast during playback is ignored instead of starting an overlapping
        // player.
        if (playbackPlayer != null) return;
        // MediaPlayer.create returns an already prepared player, or null if the clip can't be
        // loaded. A null result is logged and no clip plays.
        MediaPlayer player = MediaPlayer.create(activity, R.raw.prospect_playback_test);
        if (player == null) {
            logVoiceCall("PROSPECT_PLAYBACK_TEST_UNAVAILABLE");
            return;
        }
        playbackPlayer = player;
        // Completion releases the player, so a later ACTIVE state can play the clip again.
        player.setOnCompletionListener(done -> {
            logVoiceCall("PROSPECT_PLAYBACK_TEST_COMPLETE");
            stopPlaybackTest();
        });
        player.start();
        logVoiceCall("PROSPECT_PLAYBACK_TEST_START");
    }

    private void stopPlaybackTest() {
        MediaPlayer player = playbackPlayer;
        if (player == null) return;
        // The field is cleared before release, so repeated stops do nothing and a later start
        // creates a new player.
        playbackPlayer = null;
        player.release();
    }

    /**
     * The message is serialised to JSON and quoted as a JS string literal, so the page gets it
     * through JSON.parse and no value is spliced in as script text.
     */
    private void emit(Map<String, ?> message) {
        // Example: {"type":"ready"} becomes the JS literal "{\"type\":\"ready\"}", and JSON.parse
        // turns it back into the event's detail object. This escaping is why the tests look for \"
        // sequences in the script.
        String js = "window.dispatchEvent(new CustomEvent('syncspace-native',{detail:JSON.parse("
            + JSONObject.quote(new JSONObject(message).toString()) + ")}));";
        // The script is built on the caller's thread and evaluated on the UI thread, where WebView
        // calls must run.
        activity.runOnUiThread(() -> {
            if (!destroyed) webView.evaluateJavascript(js, null);
        });
    }
}
