/*
 * Keeps a static reference to the current Telecom call, so other code in the app can end it
 * through disconnectActiveCall. Each state change is sent as an ACTION_CALL_STATE broadcast with
 * the numeric state and its name. onCallAdded registers one shared Call.Callback on a main-looper
 * handler, and onCallRemoved unregisters it. Speaker routing takes one of two paths: below API 34
 * a direct audio-route request when a call is added, and from API 34 a speaker endpoint request
 * each time the available endpoints change.
 */
package com.bradavex.sync.space.android;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.OutcomeReceiver;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.CallEndpoint;
import android.telecom.CallEndpointException;
import android.telecom.InCallService;
import android.util.Log;

import java.util.List;

/**
 * Tracks the active Telecom call, broadcasts its state changes within the app
 * and routes call audio to the speaker.
 */
public final class ProspectInCallService extends InCallService {
    private static final String TAG = "SyncSpaceCall";
    public static final String ACTION_CALL_STATE = "com.bradavex.syncspace.CALL_STATE";
    /**
     * volatile so that writes from the service's callbacks are visible to disconnectActiveCall on
     * whatever thread calls it.
     */
    private static volatile Call activeCall;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns false when no call is tracked or disconnect throws. True means only that the
     * disconnect was requested, not that the call has ended.
     */
    public static boolean disconnectActiveCall() {
        Call call = activeCall;
        if (call == null) return false;
        try {
            call.disconnect();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("PROSPECT_INCALL_SERVICE_CREATE sdk=" + Build.VERSION.SDK_INT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("PROSPECT_INCALL_SERVICE_BIND action=" + (intent == null ? "null" : intent.getAction()));
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        // Cleared so that a later disconnectActiveCall cannot reach a call from a destroyed
        // service.
        activeCall = null;
        log("PROSPECT_INCALL_SERVICE_DESTROY");
        super.onDestroy();
    }

    @Override
    public void onCallAdded(Call call) {
        super.onCallAdded(call);
        activeCall = call;
        log("PROSPECT_INCALL_CALL_ADDED state=" + call.getState()
            + " name=" + callStateName(call.getState()));
        call.registerCallback(callback, handler);
        broadcastState(call.getState());
        // Below API 34 the older setAudioRoute call is used; on newer versions
        // onAvailableCallEndpointsChanged selects the speaker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            setAudioRoute(CallAudioState.ROUTE_SPEAKER);
            log("PROSPECT_INCALL_LEGACY_SPEAKER_REQUESTED");
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        log("PROSPECT_INCALL_CALL_REMOVED");
        try { call.unregisterCallback(callback); } catch (Exception ignored) {}
        // Only the tracked call clears the reference, but a DISCONNECTED broadcast is sent for any
        // removed call.
        if (activeCall == call) activeCall = null;
        broadcastState(Call.STATE_DISCONNECTED);
        super.onCallRemoved(call);
    }

    @Override
    public void onAvailableCallEndpointsChanged(List<CallEndpoint> availableEndpoints) {
        super.onAvailableCallEndpointsChanged(availableEndpoints);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        CallEndpoint speaker = null;
        // When the list has several speaker endpoints the last one wins; with none, nothing is
        // requested. The outcome is only logged, on the main executor.
        for (CallEndpoint endpoint : availableEndpoints) {
            if (endpoint.getEndpointType() == CallEndpoint.TYPE_SPEAKER) speaker = endpoint;
        }
        if (speaker == null) return;
        requestCallEndpointChange(speaker, getMainExecutor(),
            new OutcomeReceiver<Void, CallEndpointException>() {
                @Override public void onResult(Void result) {
                    log("PROSPECT_INCALL_SPEAKER_REQUEST_OK");
                }
                @Override public void onError(CallEndpointException error) {
                    log("PROSPECT_INCALL_SPEAKER_REQUEST_FAILED " + error.getMessage());
                }
            });
    }

    private final Call.Callback callback = new Call.Callback() {
        @Override public void onStateChanged(Call call, int state) {
            // Only a call that turns active is tracked, so an older or held call that changes
            // state, or ends, does not take the reference from the newer one.
            if (state == Call.STATE_ACTIVE) activeCall = call;
            log("PROSPECT_INCALL_STATE_CHANGED state=" + state + " name=" + callStateName(state));
            broadcastState(state);
        }
    };

    private void broadcastState(int state) {
        // setPackage limits delivery to receivers inside this app.
        Intent intent = new Intent(ACTION_CALL_STATE).setPackage(getPackageName());
        intent.putExtra("state", state);
        intent.putExtra("stateName", callStateName(state));
        sendBroadcast(intent);
    }

    private void log(String message) {
        Log.i(TAG, message);
    }

    /**
     * Values outside the listed states come back as, for example, "UNKNOWN_42".
     */
    private String callStateName(int state) {
        switch (state) {
            case Call.STATE_NEW: return "NEW";
            case Call.STATE_DIALING: return "DIALING";
            case Call.STATE_RINGING: return "RINGING";
            case Call.STATE_HOLDING: return "HOLDING";
            case Call.STATE_ACTIVE: return "ACTIVE";
            case Call.STATE_DISCONNECTED: return "DISCONNECTED";
            case Call.STATE_CONNECTING: return "CONNECTING";
            case Call.STATE_DISCONNECTING: return "DISCONNECTING";
            case Call.STATE_SELECT_PHONE_ACCOUNT: return "SELECT_PHONE_ACCOUNT";
            default: return "UNKNOWN_" + state;
        }
    }
}
