/*
 * Robolectric tests that call the bridge object the WebView registered, exactly as the page would.
 * Results are read through shadows: started activities, posted notifications, outgoing calls, the
 * last script evaluated in the WebView, and log lines under the call tag. Each test starts from a
 * MainActivity freshly launched in launch(). The call-state test drives a real
 * ProspectInCallService with Call objects built by reflection. Their Telecom requests go to a
 * proxy adapter that records them as text.
 */
package com.bradavex.sync.space.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.role.RoleManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telecom.Call;
import android.telecom.InCallAdapter;
import android.telecom.Phone;
import android.telecom.TelecomManager;
import android.webkit.WebView;

import com.android.internal.telecom.IInCallAdapter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Calls the bridge that the WebView holds as "SyncSpaceAndroid", as the page would. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private AndroidBridge bridge;

    @Before
    public void launch() {
        controller = AppHost.launch(AppHost.launcherIntent());
        activity = controller.get();
        webView = AppHost.webView(activity);
        // The bridge is taken from the WebView rather than constructed, so it is wired to the same
        // activity and WebView as in the app.
        bridge = (AndroidBridge) shadowOf(webView).getJavascriptInterface("SyncSpaceAndroid");
        // The startup permission request.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void openExternalAndAppSettingsLeaveTheApp() {
        // A blank URL must start nothing. The next line's assertion relies on the queue being
        // empty after launch().
        bridge.openExternal(" ");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openExternal("https://accounts.example/authorize?client=1");
        assertEquals("https://accounts.example/authorize?client=1",
            shadowOf(activity).getNextStartedActivity().getDataString());

        bridge.openAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + AppHost.PACKAGE, settings.getDataString());
    }

    @Test
    public void notificationsUseTheirChannelAndTheTapNavigatesThePage() {
        // The three payloads cover a destination only, a chat with openNotifications, and empty
        // data.
        bridge.showNotification("Reminder", "Standup at 10", "{\"destination\":\"CALENDAR\"}");
        bridge.showNotification("Ana", "Hi", "{\"groupChatId\":\"g7\",\"openNotifications\":true}");
        bridge.showNotification("Plain", "No data", "");

        List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        // Three distinct notifications show that none replaced another, because each got its own
        // id.
        assertEquals(3, posted.size());
        List<String> channels = new ArrayList<>();
        for (Notification notification : posted) channels.add(notification.getChannelId());
        assertTrue(channels.contains(MainActivity.MESSAGE_NOTIFICATION_CHANNEL_ID));
        // Both the destination-only and the empty payload use the general channel.
        assertEquals(2, channels.stream().filter(MainActivity.NOTIFICATION_CHANNEL_ID::equals).count());

        for (Notification notification : posted) {
            if (!MainActivity.MESSAGE_NOTIFICATION_CHANNEL_ID.equals(notification.getChannelId())) continue;
            assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
            // Replaying the saved tap intent into the running activity makes MainActivity send
            // notificationNavigation. Only the chat notification's intent is replayed, so the last
            // script must carry its extras.
            controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        }
        String script = AppHost.lastScript(webView);
        assertTrue(script, script.contains("notificationNavigation")
            && script.contains("\\\"groupChatId\\\":\\\"g7\\\"") && script.contains("\\\"openNotifications\\\":true"));
    }

    @Test
    public void callAsksForTheDialerRoleThenPlacesTheCall() {
        RoleManager roles = activity.getSystemService(RoleManager.class);
        // The role can be requested but is not yet held, so the first call asks for it instead of
        // dialing.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_DIALER);
        bridge.startProspectCall("+1 555 0100");
        Intent roleRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granting the role through the activity result is logged and shown as a toast, but it
        // places no call.
        shadowOf(activity).receiveResult(roleRequest, Activity.RESULT_OK, null);
        assertTrue(AppHost.callLog().contains("PROSPECT_DIALER_ROLE_RESULT granted=true"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Tap Call again"));
        assertTrue(shadowOf(activity.getSystemService(TelecomManager.class)).getAllOutgoingCalls().isEmpty());

        // Once the role is held, the same call dials. The address keeps the number's inner spaces
        // because only the ends are trimmed.
        shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        bridge.startProspectCall("+1 555 0100");
        assertEquals(Uri.fromParts("tel", "+1 555 0100", null),
            shadowOf(activity.getSystemService(TelecomManager.class)).getLastOutgoingCall().address);
    }

    @Test
    public void trackedCallReachesThePagePlaysTheClipAndHangsUp() {
        // Every clip reports a 1000 ms length with no preparation delay, so idling for 2 seconds
        // later runs past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<String> telecomRequests = new ArrayList<>();
        // Each Telecom request is recorded as its method name plus its first argument. For
        // disconnectCall that argument is the call id.
        IInCallAdapter telecom = (IInCallAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                telecomRequests.add(method.getName() + " " + (args == null ? "" : args[0]));
                return null;
            });
        Call call = telecomCall("call-1", telecom);
        ProspectInCallService service = Robolectric.setupService(ProspectInCallService.class);

        shadowOf(call).setState(Call.STATE_DIALING);
        service.onCallAdded(call);
        // Idling the main looper delivers the broadcast and runs the queued script, so lastScript
        // reflects the new state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.lastScript(webView).contains("\\\"stateName\\\":\\\"DIALING\\\""));

        shadowOf(call).setState(Call.STATE_ACTIVE);
        // setState changes the value the service reads, and triggerStateChanged fires its
        // callback. Both are needed for the ACTIVE broadcast.
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.lastScript(webView).contains("\\\"state\\\":" + Call.STATE_ACTIVE));
        assertTrue(AppHost.callLog().contains("PROSPECT_PLAYBACK_TEST_START"));
        // Two seconds passes the 1000 ms clip, so the completion listener fires and releases the
        // player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppHost.callLog().contains("PROSPECT_PLAYBACK_TEST_COMPLETE"));

        // Exactly one request reached Telecom, and it targeted the tracked call's id.
        assertTrue(bridge.endProspectCall());
        assertEquals(List.of("disconnectCall call-1"), telecomRequests);
        service.onCallRemoved(call);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHost.lastScript(webView).contains("DISCONNECTED"));
        // Once the call is removed, nothing is tracked and endProspectCall reports false.
        assertFalse(bridge.endProspectCall());

        // Of two calls, the newer one stays the one to hang up while the older one ends.
        Call older = telecomCall("call-2", telecom);
        Call newer = telecomCall("call-3", telecom);
        service.onCallAdded(older);
        service.onCallAdded(newer);
        shadowOf(older).triggerStateChanged(Call.STATE_DISCONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        service.onCallRemoved(older);
        assertTrue(bridge.endProspectCall());
        // Index 1 is the request after call-1's, so it shows that the newer call is the one
        // disconnected.
        assertEquals("disconnectCall call-3", telecomRequests.get(1));
    }

    /** A Telecom call whose requests go to the given adapter. */
    private static Call telecomCall(String id, IInCallAdapter telecom) {
        // The hidden Call constructor is called by reflection with no Phone, the given id, an
        // adapter wrapping the proxy, the app package and a target SDK level.
        return ReflectionHelpers.callConstructor(Call.class,
            ClassParameter.from(Phone.class, null), ClassParameter.from(String.class, id),
            ClassParameter.from(InCallAdapter.class, new InCallAdapter(telecom)),
            ClassParameter.from(String.class, AppHost.PACKAGE),
            ClassParameter.from(int.class, Build.VERSION_CODES.UPSIDE_DOWN_CAKE));
    }
}
