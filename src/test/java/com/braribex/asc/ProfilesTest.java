/*
 * Exercises the Profiles list, and the editing of a profile on the ASC page, against the
 * ModuleStandIn that ModuleTestBase starts for each test. Each test first seeds module fields
 * (slots, limits, car profile state). It then connects through ConnectionTest.connected and opens
 * the Profiles page, so the seeded values are what the app reads. Rows are built by calling the
 * list adapter directly. Host.waitUntil polls for results that come back from the module later.
 * Each edit is checked from both sides: the widgets on screen and the requests and fields recorded
 * by the module.
 */
package com.braribex.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.braribex.asc.controller.ControllerService;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

/** The Profiles page and profile editing on the ASC page against the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest extends ModuleTestBase {

    MainActivity activity;

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    /**
     * Asks the adapter for a fresh row with no view to recycle, so the row reflects the adapter's
     * data at the moment of the call. Polling on it therefore sees updates without waiting for the
     * ListView to redraw.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    /**
     * The background resource of a row's number label. The tests expect border_orange_left on the
     * car profile the module reports as selected, and border_grey_left elsewhere.
     */
    private int numberBackground(int position) {
        return shadowOf(row(position).findViewById(R.id.label_profile_number).getBackground()).getCreatedFromResId();
    }

    /** Connected, on the Profiles page, with its list shown. */
    private void onProfilesPage() throws Exception {
        activity = ConnectionTest.connected();
        activity.findViewById(R.id.button_personal).performClick();
        // The list only becomes visible once its content is there, so the test waits for that
        // rather than pumping once.
        Host.waitUntil(() -> list().getVisibility() == View.VISIBLE);
    }

    /** Taps a row's edit button; the ASC page opens on that profile. */
    private void edit(int position) throws Exception {
        row(position).findViewById(R.id.button_editprofile).performClick();
        Host.pump();
        // The save button becoming visible marks that the editor has opened. The pager must then
        // be on page 0, the ASC page.
        Host.waitUntil(() -> activity.findViewById(R.id.button_save_profile).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void listShowsAppOrCarProfilesAndTheModuleSelectionIsHighlighted() throws Exception {
        // Row i shows module slot i + 1, so rows 0..2 are profiles 1..3. The byte 200 is shown as
        // -56 (200 - 256).
        module.slots[1][0] = 200;
        module.slots[1][1] = 10;
        onProfilesPage();
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("1", ((TextView) row(0).findViewById(R.id.label_profile_number)).getText().toString());
        assertEquals("No name", ((TextView) row(0).findViewById(R.id.label_profile_name)).getText().toString());
        assertEquals("-56", ((TextView) row(0).findViewById(R.id.label_front_tf)).getText().toString());

        // Drive Select sets the module's carProfileMode, and the list switches to car profiles. Of
        // the module's five, the fourth (status 0) is not listed, so the list has 4 rows and row 3
        // is profile 5; its status 2 hides the edit button. Names are shown with only the first
        // letter in upper case (COMFORT becomes Comfort).
        activity.findViewById(R.id.buttonDriveSelectProfiles).performClick();
        Host.waitUntil(() -> module.carProfileMode && list().getAdapter().getCount() == 4);
        Host.waitUntil(() -> numberBackground(0) == R.drawable.border_orange_left);
        assertEquals("Comfort", ((TextView) row(0).findViewById(R.id.label_profile_name)).getText().toString());
        assertEquals("5", ((TextView) row(3).findViewById(R.id.label_profile_number)).getText().toString());
        assertEquals(View.INVISIBLE, row(3).findViewById(R.id.button_editprofile).getVisibility());

        // The selection changes on the module side alone, so the app must pick it up from a later
        // reply. Row 2 is car profile 3, so the highlight moves there and leaves row 0.
        module.selectedCarProfile = 3;
        Host.waitUntil(() -> numberBackground(2) == R.drawable.border_orange_left);
        assertEquals(R.drawable.border_grey_left, numberBackground(0));

        // Back in app profile mode, no row is highlighted.
        activity.findViewById(R.id.buttonAppProfiles).performClick();
        Host.waitUntil(() -> !module.carProfileMode && list().getAdapter().getCount() == 3);
        assertEquals(R.drawable.border_grey_left, numberBackground(0));
    }

    @Test
    public void appProfileIsEditedRenamedSavedAndTransmittedUntilThePageIsLeft() throws Exception {
        // Row 1 is slot 2. The front maximum of 6 reaches the picker through the module's at+max
        // answer.
        module.slots[2][0] = 5;
        module.slots[2][1] = 6;
        module.frontMax = 6;
        onProfilesPage();
        edit(1);
        NumberPicker front = activity.findViewById(R.id.front_picker);
        assertEquals(5, front.getValue());
        assertEquals(6, front.getMaxValue());
        // Two steps up from 5 with a maximum of 6 end on 6: the second step neither passes the
        // maximum nor wraps.
        AscPageTest.step(front, true);
        AscPageTest.step(front, true);
        Host.pump();
        assertEquals(6, front.getValue());

        activity.findViewById(R.id.profile_name).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("SPORT mode");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals("Sport mode", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());

        activity.findViewById(R.id.button_save_profile).performClick();
        // The request is at+save2,6,6: profile 2, with front stepped to 6 and rear 6 as seeded.
        Host.waitUntil(() -> module.slots[2][0] == 6);
        assertTrue(module.requests().contains("at+save2,6,6"));
        assertEquals("SPORT mode", UserProfiles.INSTANCE.getLocalNameForProfile(activity, 2));

        // Transmit writes the edited values into the module's current pair.
        activity.findViewById(R.id.button_transmit).performClick();
        Host.waitUntil(() -> module.current[0] == 6 && module.current[1] == 6);

        activity.findViewById(R.id.button_settings).performClick();
        Host.pump();
        // Leaving the ASC page for Settings hides the editor's save button and name label entirely
        // (GONE).
        assertEquals(View.GONE, activity.findViewById(R.id.button_save_profile).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.profile_name).getVisibility());

        activity.findViewById(R.id.button_personal).performClick();
        Host.waitUntil(() -> list().getVisibility() == View.VISIBLE);
        edit(2);
        activity.findViewById(R.id.button_save_profile).performClick();
        // The local name is checked straight after the click, with no waiting, so it is stored
        // synchronously. Without a rename, profile 3 is stored under the no-name string.
        assertEquals(activity.getString(R.string._no_name_), UserProfiles.INSTANCE.getLocalNameForProfile(activity, 3));
    }

    @Test
    public void aProfileSavedJustBeforeThePageIsLeftIsStillSaved() throws Exception {
        module.slots[1][0] = 3;
        onProfilesPage();
        edit(0);
        AscPageTest.step(activity.findViewById(R.id.front_picker), true);
        Host.pump();
        // The module work waits until the page has been left.
        CountDownLatch pageLeft = new CountDownLatch(1);
        // The executor runs its tasks one at a time, so any work queued on it after this task
        // cannot start until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                pageLeft.await();
            } catch (InterruptedException ignored) {
            }
        });
        // Save and the switch to Settings happen back to back while the executor is held. The save
        // must still carry the edited value: 3 stepped up once is 4.
        activity.findViewById(R.id.button_save_profile).performClick();
        activity.findViewById(R.id.button_settings).performClick();
        Host.pump();
        pageLeft.countDown();
        Host.waitUntil(() -> module.slots[1][0] == 4);
    }

    @Test
    public void aProfileOpensOnItsValueAfterAReconnectWidensTheLimits() throws Exception {
        module.frontMax = 6;
        onProfilesPage();
        // The editor is opened once under the narrow front maximum of 6 before the disconnect.
        edit(0);
        activity.findViewById(R.id.button_settings).performClick();
        Host.pump();
        activity.findViewById(R.id.button_disconnect).performClick();
        Host.waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.DISCONNECTED);

        // While disconnected, the maximum is widened to 80 and slot 2 is set to 50. After
        // reconnecting, the picker must show 50, so the limits are read again on connect and not
        // kept from the first connection.
        module.frontMax = 80;
        module.slots[2][0] = 50;
        activity.findViewById(R.id.button_connect).performClick();
        Host.waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED);
        activity.findViewById(R.id.button_personal).performClick();
        Host.waitUntil(() -> list().getVisibility() == View.VISIBLE && list().getAdapter().getCount() == 3);
        edit(1);
        assertEquals(50, ((NumberPicker) activity.findViewById(R.id.front_picker)).getValue());
    }

    @Test
    public void transmitProfileValuesSendsTheEditedProfile() throws Exception {
        module.slots[3][0] = 7;
        module.slots[3][1] = 255;
        onProfilesPage();
        edit(2);
        // Called directly, not from a button. At+bypass0 must reach the module before at+set7,255,
        // and 255 is the byte for -1.
        ControllerService.transmitProfileValues(activity);
        Host.waitUntil(() -> module.requests().contains("at+set7,255"));
        assertTrue(module.requests().indexOf("at+bypass0") < module.requests().indexOf("at+set7,255"));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void carProfileIsSavedAtItsIdPlusThreeAfterTheLowValueWarningAndNotOffline() throws Exception {
        // The module starts in Drive Select with car profile 2 selected. Car profile 1 holds the
        // bytes 216 (-40) and 10.
        module.carProfileMode = true;
        module.selectedCarProfile = 2;
        module.carProfileValues[0][0] = 216;
        module.carProfileValues[0][1] = 10;
        onProfilesPage();
        Host.waitUntil(() -> list().getAdapter().getCount() == 4);
        edit(0);
        assertEquals("Comfort", ((TextView) activity.findViewById(R.id.profile_name)).getText().toString());
        // Car profiles cannot be transmitted, so the transmit button is GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.button_transmit).getVisibility());
        assertEquals(-40, ((NumberPicker) activity.findViewById(R.id.front_picker)).getValue());

        // Saving first raises a warning titled mm_warning_title; nothing is sent until its
        // positive button is clicked.
        activity.findViewById(R.id.button_save_profile).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mm_warning_title), shadowOf(warning).getTitle().toString());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Car profile 1 is saved at its id plus three: at+save4,216,10.
        Host.waitUntil(() -> module.requests().contains("at+save4,216,10"));

        // Stopping the module resets the link. Once the connection_aborted toast shows, save
        // refuses with the offline toast instead of sending.
        module.stop();
        Host.waitUntil(() -> activity.getString(R.string.connection_aborted).equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.button_save_profile).performClick();
        assertEquals(activity.getString(R.string.profiles_cant_be_saved_in_offline_mode), ShadowToast.getTextOfLatestToast());
    }
}
