package com.braribex.asc;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Holds the current connection status and sends out the
 * {@link ConnectionStatus#ACTION_CONNECTION_STATUS_CHANGED} broadcast when it changes.
 */
public class ConnectionStatus {

    /* The extra used to tell listeners what the new status is */
    public static final String EXTRA_NEW_STATUS = "extra_new_status";

    /* the extra used to indicate if an error occurred while connecting */
    public static final String EXTRA_TIMEOUT_ERROR = "extra_error";

    /* the event type for when something changes the connection status */
    public static final String ACTION_CONNECTION_STATUS_CHANGED = "connection_status_changed";

    /* the extras carrying the initial front and rear values */
    public static final String EXTRA_INITIAL_FRONT_VALUE = "initial_front_value";
    public static final String EXTRA_INITIAL_REAR_VALUE = "initial_rear_value";

    public enum Status {
        CONNECTED, DISCONNECTED
    }

    /**
     * Shared by the whole process; only the static methods below change it, so there is no
     * instance state.
     */
    private static Status status = Status.DISCONNECTED;

    private ConnectionStatus() {
    }

    public static Status getStatus() {
        return status;
    }

    /**
     * Always reports no timeout error, unlike onConnectionLost, which sets that extra to true.
     */
    public static void setStatus(Context context, Status status) {
        ConnectionStatus.status = status;
        Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
        intent.putExtra(EXTRA_TIMEOUT_ERROR, false);
        intent.putExtra(EXTRA_NEW_STATUS, getStatus());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Listeners reading the initial values should only trust them when the new status is
     * CONNECTED.
     */
    public static void onConnected(Context context, int initialFrontValue, int initialRearValue) {
        status = Status.CONNECTED;
        Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
        intent.putExtra(EXTRA_INITIAL_FRONT_VALUE, initialFrontValue);
        intent.putExtra(EXTRA_INITIAL_REAR_VALUE, initialRearValue);
        intent.putExtra(EXTRA_NEW_STATUS, status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Sends zeros for the initial values so receivers always find both extras present.
     */
    public static void onDisconnected(Context context) {
        status = Status.DISCONNECTED;
        Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
        intent.putExtra(EXTRA_INITIAL_FRONT_VALUE, 0);
        intent.putExtra(EXTRA_INITIAL_REAR_VALUE, 0);
        intent.putExtra(EXTRA_NEW_STATUS, status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Broadcasts at most once per disconnection, and carries the timeout flag so listeners can
     * tell a lost link from a deliberate disconnect.
     */
    public static void onConnectionLost(Context context) {
        if (status == Status.DISCONNECTED) {
            return; // we've already handled this, no need to send out the broadcast
        }
        status = Status.DISCONNECTED;
        Intent intent = new Intent(ACTION_CONNECTION_STATUS_CHANGED);
        intent.putExtra(EXTRA_TIMEOUT_ERROR, true);
        intent.putExtra(EXTRA_NEW_STATUS, getStatus());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
