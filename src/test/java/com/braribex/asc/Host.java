package com.braribex.asc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braribex.asc.controller.ControllerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * The host's part, which Android does on a phone: the phone's state (location, Wi-Fi) and the
 * life of the ControllerService that the app asks Android to start and stop.
 */
public final class Host {

    private static ServiceController<ControllerService> service;
    private static int startId;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Location permission granted and the network location provider on. */
    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Wi-Fi on and connected to the network with the given name, with DHCP info. */
    public static void joinWifi(String ssid) {
        WifiManager wifiManager = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
        shadowOf(wifiManager).setDhcpInfo(new DhcpInfo());
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The phone as the start and the module tests have it. */
    public static void phone() {
        grantLocation();
        joinWifi("\"ASC_DEMO\"");
    }

    /** Runs what is due on the main thread, then stops and starts the service as asked. */
    public static void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean stop = false;
        while (shadowOf(app()).getNextStoppedService() != null) {
            stop = true;
        }
        if (service != null && (stop || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            service = null;
        }
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(ControllerService.class, started).create();
            }
            service.withIntent(started).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until the condition holds; the module's replies and the alive timer run in real time. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            pump();
            Thread.sleep(10);
        }
    }

    /**
     * Disconnects a connected service and forgets it, so no link or timer outlives a test, and
     * puts the process-wide state back to a fresh start.
     */
    public static void reset() throws Exception {
        if (service != null && ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED) {
            pump();
            ControllerService.disconnect(app());
            waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.DISCONNECTED);
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
        if (ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED) {
            ConnectionStatus.onDisconnected(app());
        }
        ControllerService.connectionAttemptOngoing = false;
        UserProfiles.INSTANCE.clear();
        CarProfiles.getInstance().clear();
        // The broadcast manager is a process-wide singleton that would keep an earlier test's
        // receivers; a phone starts each process with a new one.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
