/*
 * Checks the Settings page's show mode switch, option switches and misalignment screen against
 * ModuleStandIn. Each test seeds the module and then connects through ConnectionTest.connected. A
 * click starts a module exchange that finishes later, so results are polled with Host.waitUntil,
 * both on the widgets and on the module's recorded requests and fields. Show mode is written only
 * after a confirmation dialog. Show mode and options are read back from the module, so a change
 * the module refuses puts the switch back.
 */
package com.braribex.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.braribex.asc.standin.ModuleStandIn;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Show mode, options and misalignment on the Settings page against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsControlsTest extends ModuleTestBase {

    MainActivity activity;

    private Switch showMode() {
        return activity.findViewById(R.id.switch_showmode);
    }

    /** Turns show mode on with these axis values and confirms the dialog. */
    private void showModeOn(String front, String rear) {
        ((EditText) activity.findViewById(R.id.front_axis)).setText(front);
        ((EditText) activity.findViewById(R.id.rear_axis)).setText(rear);
        // The click only opens the confirmation. The positive button is what leads to the write.
        showMode().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void showModeIsConfirmedThenWritten() throws Exception {
        activity = ConnectionTest.connected();
        EditText front = activity.findViewById(R.id.front_axis);
        front.setText("40");
        ((EditText) activity.findViewById(R.id.rear_axis)).setText("40");
        showMode().performClick();
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        // While the dialog is open the switch reads unchecked, so the click alone does not turn
        // show mode on.
        Host.waitUntil(() -> !showMode().isChecked());
        cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.pump();

        front.setText("29");
        assertEquals(Color.parseColor("#bf4d4d"), front.getCurrentTextColor());

        showModeOn("50", "40");
        assertEquals(Color.WHITE, front.getCurrentTextColor());
        Host.waitUntil(() -> module.showModeStatus == 1);
        // The typed 50 and 40 go out as their negatives, -50 and -40, which travel as the bytes
        // 206 and 216 (256 - 50 and 256 - 40).
        assertTrue(module.requests().contains("at+sm1,206,216"));
        Host.waitUntil(() -> showMode().isChecked());
    }

    @Test
    public void aModuleInStateTwoIgnoresTheChangeAndTheSwitchReverts() throws Exception {
        // Status 2 makes the module refuse every show mode write with ERROR-3.
        module.showModeStatus = 2;
        activity = ConnectionTest.connected();
        Host.waitUntil(() -> showMode().isChecked());

        showMode().performClick();
        // An at+sm? after the latest at+alive shows the app has read show mode again after the
        // click. The switch must end checked, and no at+sm0 may have been sent.
        Host.waitUntil(() -> module.requests().lastIndexOf("at+sm?") > module.requests().lastIndexOf("at+alive"));
        Host.waitUntil(() -> showMode().isChecked());
        assertFalse(module.requests().stream().anyMatch(r -> r.startsWith("at+sm0")));
    }

    @Test
    public void aRejectedShowModeWriteTurnsTheSwitchOff() throws Exception {
        activity = ConnectionTest.connected();
        // 99 becomes -99, which is outside the module's -80..80 limits, so the write fails with
        // ERROR-3. The switch unchecks, but the typed values stay in their fields.
        showModeOn("99", "40");
        Host.waitUntil(() -> "Show Mode not possible now".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(showMode().isChecked());
        assertEquals(0, module.showModeStatus);
        assertEquals("99", ((EditText) activity.findViewById(R.id.front_axis)).getText().toString());
        assertEquals("40", ((EditText) activity.findViewById(R.id.rear_axis)).getText().toString());
    }

    @Test
    public void optionsAreNamedByTheModuleSentOnToggleAndRolledBackWhenNotApplied() throws Exception {
        activity = ConnectionTest.connected();
        Switch launch = activity.findViewById(R.id.switch_option1);
        Switch lift = activity.findViewById(R.id.switch_option2);
        Switch service = activity.findViewById(R.id.switch_option3);
        // The option names and statuses come from the module. Status 1 shows as checked, and
        // status 2 (Service) as a disabled switch.
        Host.waitUntil(() -> service.getVisibility() == View.VISIBLE);
        assertEquals("Launch", launch.getText().toString());
        assertTrue(lift.isChecked());
        assertFalse(service.isEnabled());

        launch.performClick();
        Host.waitUntil(() -> module.optionStatus[0] == 1);
        // Lift is not writable in the module, so at+opt2=0 leaves its status at 1 and the reply
        // carries 1. The app then shows Lift checked again, while Launch keeps its new state.
        lift.performClick();
        Host.waitUntil(() -> module.requests().contains("at+opt2=0") && lift.isChecked());
        assertTrue(launch.isChecked());
        assertEquals(1, module.optionStatus[1]);
    }

    private View openMisalignment() throws Exception {
        activity.findViewById(R.id.button_change_misalignment).performClick();
        Host.pump();
        return activity.getSupportFragmentManager().findFragmentByTag("fragment_misalignment").getView();
    }

    @Test
    public void misalignmentReadsTheLevelValuesAndSavesThem() throws Exception {
        // The level bytes 10 and 250 show as 10 and -6 (250 - 256).
        module.level[0] = 10;
        module.level[1] = 250;
        activity = ConnectionTest.connected();
        View misalignment = openMisalignment();
        NumberPicker front = misalignment.findViewById(R.id.front_picker);
        NumberPicker rear = misalignment.findViewById(R.id.rear_picker);
        Host.waitUntil(() -> front.getValue() == 10 && rear.getValue() == -6);

        // Front steps down from 10 to 9 and rear steps up from -6 to -5, which is saved as the
        // byte 251.
        AscPageTest.step(front, false);
        AscPageTest.step(rear, true);
        misalignment.findViewById(R.id.button_save).performClick();
        Host.waitUntil(() -> Host.app().getString(R.string.alert_save_misalignment_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(9, module.level[0]);
        assertEquals(251, module.level[1]);
    }

    @Test
    public void aRejectedMisalignmentSaveSaysItFailed() throws Exception {
        // The replacement takes the port before the app connects. It refuses only writes, at+level
        // followed by a digit; at+level? still reads normally.
        replaceModule(new ModuleStandIn("1234") {
            @Override
            public synchronized String answer(String request) {
                return request.matches("at\\+level\\d.*") ? "ERROR-2" : super.answer(request);
            }
        });
        activity = ConnectionTest.connected();
        openMisalignment().findViewById(R.id.button_save).performClick();
        Host.waitUntil(() -> Host.app().getString(R.string.alert_save_misalignment_fail)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void misalignmentSaveNeedsFirmwareThreeFiveByItsNumber() throws Exception {
        module.firmware = "FW:3.4,HW:9";
        activity = ConnectionTest.connected();
        View misalignment = openMisalignment();
        String notice = Host.app().getString(R.string.level_description_no_fw);
        misalignment.findViewById(R.id.button_save).performClick();
        // The notice is checked without waiting, so the firmware check happens on the click,
        // before any module request.
        assertEquals(notice, ShadowToast.getTextOfLatestToast());

        // The firmware is read from the connected_firmware preference. An unreadable value
        // (unknown) and a missing key both give the same notice as 3.4.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("connected_firmware", "unknown").commit();
        // Clearing the toasts keeps the next assertion from passing on the earlier notice.
        ShadowToast.reset();
        misalignment.findViewById(R.id.button_save).performClick();
        assertEquals(notice, ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("connected_firmware").commit();
        ShadowToast.reset();
        misalignment.findViewById(R.id.button_save).performClick();
        assertEquals(notice, ShadowToast.getTextOfLatestToast());

        // FW:v3.5b passes, so the version number is found among the surrounding characters. The
        // save then sends the level values, here 0 and 0.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("connected_firmware", "FW:v3.5b").commit();
        misalignment.findViewById(R.id.button_save).performClick();
        Host.waitUntil(() -> module.requests().contains("at+level0,0"));
    }
}
