package com.braribex.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.test.platform.app.InstrumentationRegistry;

import com.braribex.asc.controller.ControllerService;
import com.braribex.asc.fragments.SettingsFragment;
import com.braribex.asc.standin.ModuleStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Connect, wrong PIN, auto-connect, alive, disconnect and change PIN against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends ModuleTestBase {

    /**
     * The app started on a phone in the module's Wi-Fi; its stored PIN connects it by itself. Waits
     * for the Settings page's queries too, the option states being the last of them.
     */
    static MainActivity connected() throws Exception {
        // Location is granted and the phone is on the ASC_DEMO network, so the start can go on to
        // connect.
        Host.phone();
        MainActivity activity = MainActivityTest.start();
        // switch_option3 becoming visible marks the last of the Settings queries as answered.
        Host.waitUntil(() -> activity.findViewById(R.id.switch_option3).getVisibility() == View.VISIBLE);
        return activity;
    }

    static String label(MainActivity activity) {
        // android.R.id.content is the root of the activity's own views.
        return Host.text(activity.findViewById(android.R.id.content), R.id.labeL_car);
    }

    /** Every text the car label shows from now on, including those replaced at once. */
    static List<String> labels(MainActivity activity) {
        // The watcher is added to the live label and never removed, so the returned list keeps
        // growing while the activity lives.
        List<String> texts = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.labeL_car)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // s is the label's full new text, so each entry is a whole label, for example the
                // connecting text followed by the failure text.
                texts.add(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        return texts;
    }

    /** Started with Wi-Fi off, so the start's own connect attempt ends at once. */
    static MainActivity startedWithWifiOff() {
        Host.phone();
        ((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi is off only while the activity starts, so the start's own attempt fails at once;
        // once Wi-Fi is back on, a later connect click gets past that check.
        MainActivity activity = MainActivityTest.start();
        ((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        return activity;
    }

    @Test
    public void connectShowsEachWifiFailureThenTheCarAndTheConnectedControls() throws Exception {
        MainActivity activity = startedWithWifiOff();
        Context context = Host.app();
        // With Wi-Fi off the label shows no_wifi.
        assertEquals(context.getString(R.string.no_wifi), label(activity));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network reporting DISCONNECTED makes the attempt fail and schedule a retry, seen
        // as three label texts in this order.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        List<String> texts = labels(activity);
        activity.findViewById(R.id.button_connect).performClick();
        Host.pump();
        assertEquals(Arrays.asList(context.getString(R.string.connecting_ellipsis),
                context.getString(R.string.connection_failed), "Reconnecting in 3 seconds ..."), texts);

        // SSIDs are set in quotes, the form WifiInfo uses for network names; a network other than
        // the module's gives wrong_wifi and sends nothing.
        Host.joinWifi("\"HOME\"");
        activity.findViewById(R.id.button_connect).performClick();
        Host.pump();
        assertEquals(context.getString(R.string.wrong_wifi), label(activity));
        assertTrue(module.requests().isEmpty());

        Host.joinWifi("\"ASC_DEMO\"");
        activity.findViewById(R.id.button_connect).performClick();
        // On the module's network the label becomes the network's name with the underscore shown
        // as a space, and the connect controls give way to the disconnect controls.
        Host.waitUntil(() -> label(activity).equals("ASC DEMO"));
        assertEquals("FW:3.6,HW:2", Host.text(activity.findViewById(android.R.id.content), R.id.labeL_version));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.disconnect_controls).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connect_controls).getVisibility());
        // The PIN request comes first; the data queries after it are checked with containsAll, so
        // their order does not matter.
        assertEquals("at+pw1234", module.requests().get(0));
        assertTrue(module.requests().containsAll(Arrays.asList("at+version", "at+max", "at+show3",
                "at+carprofile5?", "at+speedbp?")));
        // These two queries come after the others, so they are awaited separately before the
        // notification is counted.
        Host.waitUntil(() -> module.requests().contains("at+sm?") && module.requests().contains("at+opt3?"));
        Host.pump();
        // A completed connection posts one notification; the lost-module test expects none.
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void wrongPinShowsInvalidPinAndTriesAgainAfterThreeSeconds() throws Exception {
        module.pin = "9999";
        MainActivity activity = startedWithWifiOff();
        List<String> texts = labels(activity);
        activity.findViewById(R.id.button_connect).performClick();
        // invalid_pin is shown only briefly before the retry message replaces it, so the recorded
        // list is searched instead of the current label.
        Host.waitUntil(() -> texts.contains(Host.app().getString(R.string.invalid_pin)));
        assertEquals("Reconnecting in 3 seconds ...", label(activity));

        module.pin = "1234";
        // Moving the main looper's clock on by 3 s fires the scheduled reconnect; the log then
        // reads PIN, at+disc after the rejection, and PIN again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED);
        assertEquals(Arrays.asList("at+pw1234", "at+disc", "at+pw1234"), module.requests().subList(0, 3));
    }

    @Test
    public void aModuleLostWhileItsDataLoadsFailsTheConnection() throws Exception {
        replaceModule(new ModuleStandIn("1234") {
            @Override
            public synchronized String answer(String request) {
                if (request.equals("at+version")) {
                    try {
                        // stop's IOException is wrapped because answer declares no checked
                        // exceptions.
                        stop();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                return super.answer(request);
            }
        });
        MainActivity activity = startedWithWifiOff();
        List<String> texts = labels(activity);
        activity.findViewById(R.id.button_connect).performClick();
        Host.waitUntil(() -> texts.contains(Host.app().getString(R.string.connection_failed)));
        Host.pump();
        // A connection lost halfway through loading must end DISCONNECTED and leave no
        // notification.
        assertEquals(ConnectionStatus.Status.DISCONNECTED, ConnectionStatus.getStatus());
        assertEquals(0, shadowOf(Host.app().getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    @Test
    public void startConnectsByItselfWithTheStoredPin() throws Exception {
        // The stored PIN replaces the default 1234, so the first request shows the start used the
        // stored one.
        ControllerService.persistPinCode(Host.app(), "4321");
        module.pin = "4321";
        module.speed = 140;
        MainActivity activity = connected();
        assertEquals("at+pw4321", module.requests().get(0));
        Host.waitUntil(() -> "140".equals(Host.text(activity.findViewById(android.R.id.content), R.id.speed_value)));
        // Toggling bypass must leave the module's speed at 140.
        activity.findViewById(R.id.bypass_switch).performClick();
        Host.waitUntil(() -> module.requests().contains("at+bypass0"));
        assertEquals(140, module.speed);
        EditText pin = activity.findViewById(R.id.field_pin);
        assertEquals("4321", pin.getText().toString());
        // The PIN field shows the stored PIN, masked.
        assertTrue(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void aliveRefreshesTheStatesAndALostModuleAbortsTheConnection() throws Exception {
        MainActivity activity = connected();
        Switch bypass = activity.findViewById(R.id.bypass_switch);
        module.bypass = 0;
        module.carProfileMode = true;
        module.selectedCarProfile = 2;
        module.showModeStatus = 1;
        Host.waitUntil(() -> !bypass.isChecked()
                && ((Switch) activity.findViewById(R.id.switch_showmode)).isChecked()
                && ((android.widget.RadioButton) activity.findViewById(R.id.buttonDriveSelectProfiles)).isChecked());

        module.stop();
        Host.waitUntil(() -> Host.app().getString(R.string.connection_aborted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ConnectionStatus.Status.DISCONNECTED, ConnectionStatus.getStatus());
        assertTrue(label(activity).startsWith("Reconnecting"));
    }

    @Test
    public void disconnectSendsDiscAndShowsDisconnected() throws Exception {
        MainActivity activity = connected();
        // Disconnecting sends at+disc, toasts text_disconnected, shows not_connected and brings
        // back the connect controls.
        activity.findViewById(R.id.button_disconnect).performClick();
        Host.waitUntil(() -> Host.app().getString(R.string.text_disconnected).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ConnectionStatus.Status.DISCONNECTED, ConnectionStatus.getStatus());
        assertTrue(module.requests().contains("at+disc"));
        assertEquals(Host.app().getString(R.string.not_connected), label(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_controls).getVisibility());
    }

    @Test
    public void pauseWithFocusLossAndScreenOffAlsoDisconnect() throws Exception {
        MainActivity activity = connected();
        // A pause followed by a resume, with window focus still held, leaves the connection up.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        int sent = module.requests().size();
        // Focus loss alone does not disconnect: an at+alive logged at or after index sent shows
        // the exchange goes on.
        activity.onWindowFocusChanged(false);
        Host.waitUntil(() -> module.requests().lastIndexOf("at+alive") >= sent);
        assertEquals(ConnectionStatus.Status.CONNECTED, ConnectionStatus.getStatus());
        // A pause while focus is lost does disconnect.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        Host.waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.DISCONNECTED);

        activity.findViewById(R.id.button_connect).performClick();
        Host.waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED);
        // A system screen-off broadcast disconnects as well; the two at+disc counted below are one
        // per disconnect.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.DISCONNECTED);
        assertEquals(2, module.requests().stream().filter("at+disc"::equals).count());
    }

    /**
     * Opens the change-PIN dialog, fills in the old PIN, the new PIN and its confirmation, and
     * presses the positive button; pump lets the resulting toast or request go out.
     */
    private static void changePin(MainActivity activity, String oldPin, String newPin, String confirm) {
        activity.findViewById(R.id.change_password).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.old_pin)).setText(oldPin);
        ((EditText) dialog.findViewById(R.id.new_pin)).setText(newPin);
        ((EditText) dialog.findViewById(R.id.new_pin_confirm)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    @Test
    public void changePinChecksTheInputsThenSendsAndStoresTheNewPin() throws Exception {
        MainActivity activity = connected();
        // A two-digit new PIN and a mismatched confirmation are each rejected with a toast.
        changePin(activity, "1234", "12", "12");
        assertEquals(Host.app().getString(R.string.text_pin_too_short), ShadowToast.getTextOfLatestToast());
        changePin(activity, "1234", "5678", "5679");
        assertEquals(Host.app().getString(R.string.text_pin_dont_match), ShadowToast.getTextOfLatestToast());
        // A wrong old PIN is reported later as a dialog message, hence the wait, and at+chpw5678
        // is never sent.
        changePin(activity, "0000", "5678", "5678");
        Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && Host.app().getString(R.string.the_old_pin_was_not_correct).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(module.requests().contains("at+chpw5678"));

        changePin(activity, "1234", "5678", "5678");
        EditText pinField = activity.findViewById(R.id.field_pin);
        Host.waitUntil(() -> "5678".equals(module.pin) && "5678".equals(pinField.getText().toString()));
        assertEquals("5678", SettingsFragment.getPersistedPinCode(activity));
    }
}
