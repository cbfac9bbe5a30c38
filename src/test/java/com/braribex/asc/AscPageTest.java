package com.braribex.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.braribex.asc.fragments.FragmentTutorialPage1;
import com.braribex.asc.fragments.FragmentTutorialPage2;
import com.braribex.asc.fragments.FragmentTutorialPage4;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The ASC page: tutorial pager, ride height, transmit, bypass and speed bypass. */
@RunWith(RobolectricTestRunner.class)
public class AscPageTest extends ModuleTestBase {

    /** One step of the picker's wheel, as a swipe by one item gives it. */
    static void step(NumberPicker picker, boolean up) {
        // smoothScroll only starts an animated scroll; idling 400 ms of looper time lets that
        // animation time pass, and the computeScroll calls move the wheel to the resulting
        // position so the new value is taken.
        picker.smoothScroll(up, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        picker.computeScroll();
        picker.computeScroll();
    }

    private static int carShown(Fragment page) {
        ImageView car = page.getView().findViewById(R.id.img_car);
        // getCreatedFromResId gives the drawable resource the image was set from, so callers
        // compare it with R.drawable ids.
        return shadowOf(car.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tutorialArrowsMoveThePagesThePageIsRememberedAndStepsShowTheAxis() {
        Host.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.pump();
        MainActivity activity = controller.get();
        ViewPager tutorial = activity.findViewById(R.id.view_pager);
        // Two right-arrow clicks move from item 0 to item 2, where the third step's indicator
        // shows circle and the first shows circle_none.
        activity.findViewById(R.id.img_right).performClick();
        activity.findViewById(R.id.img_right).performClick();
        Host.pump();
        assertEquals(2, tutorial.getCurrentItem());
        assertEquals(R.drawable.circle, shadowOf(((ImageView) activity.findViewById(R.id.img_step3)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.circle_none, shadowOf(((ImageView) activity.findViewById(R.id.img_step1)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.img_left).performClick();
        Host.pump();
        assertEquals(1, tutorial.getCurrentItem());

        // recreate destroys and rebuilds the activity; the rebuilt pager opening at item 1 shows
        // the current page survives it.
        controller.recreate();
        Host.pump();
        assertEquals(1, ((ViewPager) controller.get().findViewById(R.id.view_pager)).getCurrentItem());

        assertEquals(R.drawable.car1, carShown(FragmentTutorialPage1.getInstance()));
        // One picker step changes the pictures on several pages at once: front up gives the _front
        // car on pages 1 and 4, and rear down gives the _rear car on page 2.
        step(controller.get().findViewById(R.id.front_picker), true);
        assertEquals(R.drawable.car1_front, carShown(FragmentTutorialPage1.getInstance()));
        assertEquals(R.drawable.car4_front, carShown(FragmentTutorialPage4.getInstance()));
        step(controller.get().findViewById(R.id.rear_picker), false);
        assertEquals(R.drawable.car2_rear, carShown(FragmentTutorialPage2.getInstance()));
    }

    @Test
    public void rideHeightStepsStayInsideTheModuleLimitsAndAreEchoedToThePicker() throws Exception {
        module.frontMax = 2;
        module.rearMin = 256 - 1;
        MainActivity activity = ConnectionTest.connected();
        NumberPicker front = activity.findViewById(R.id.front_picker);
        NumberPicker rear = activity.findViewById(R.id.rear_picker);
        step(front, true);
        step(rear, false);
        Host.pump();
        // One step each gives front 1 and rear -1, both inside the limits.
        assertEquals(1, front.getValue());
        assertEquals(-1, rear.getValue());
        // Two more front steps would reach 3 and one more rear step -2, both beyond the limits;
        // the expected request therefore holds front 2 and rear 255, the same byte value as -1.
        step(front, true);
        step(front, true);
        step(rear, false);
        Host.pump();

        activity.findViewById(R.id.button_transmit).performClick();
        Host.waitUntil(() -> module.requests().contains("at+set2,255"));
    }

    @Test
    public void transmitSwitchesBypassOffFirstAndNeedsAConnection() throws Exception {
        // Started with Wi-Fi off, the app has no connection, so transmit only toasts that no
        // module is connected.
        MainActivity activity = ConnectionTest.startedWithWifiOff();
        activity.findViewById(R.id.button_transmit).performClick();
        assertEquals(Host.app().getString(R.string.transmit_failed_no_module_connection), ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.button_connect).performClick();
        Host.waitUntil(() -> ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED);
        activity.findViewById(R.id.button_transmit).performClick();
        // Success is visible only as a toast, so the test waits for it before reading the request
        // log.
        Host.waitUntil(() -> Host.app().getString(R.string.transmit_successful).equals(ShadowToast.getTextOfLatestToast()));
        // indexOf returns -1 for a missing request; bypassOff >= 0 proves the request was sent,
        // and the comparison proves it came before at+set0,0.
        int bypassOff = module.requests().indexOf("at+bypass0");
        assertTrue(bypassOff >= 0 && bypassOff < module.requests().indexOf("at+set0,0"));
    }

    @Test
    public void bypassSwitchSendsItsStateAndAModuleModeOfTwoLocksIt() throws Exception {
        MainActivity activity = ConnectionTest.connected();
        BypassSwitch bypass = activity.findViewById(R.id.bypass_switch);
        // Bypass starts on after connecting, so the first click sends at+bypass0 and the second
        // at+bypass1; comparing lastIndexOf against the first at+bypass0 keeps any earlier
        // at+bypass1 from satisfying the wait.
        bypass.performClick();
        Host.waitUntil(() -> module.requests().contains("at+bypass0"));
        bypass.performClick();
        Host.waitUntil(() -> module.requests().lastIndexOf("at+bypass1") > module.requests().indexOf("at+bypass0"));

        // The switch learns the module's new mode only when the app next polls the module, hence
        // the wait; mode 2 disables the switch, shows the mode in its text and leaves it checked.
        module.bypass = 2;
        Host.waitUntil(() -> !bypass.isEnabled());
        assertEquals("Bypass-Mode (Car): 2", bypass.getText().toString());
        assertTrue(bypass.isChecked());
    }

    @Test
    public void speedBypassSendsValidSpeedsAndUnchecksOnAnInvalidOne() throws Exception {
        module.speed = 80;
        MainActivity activity = ConnectionTest.connected();
        BypassSwitch speedSwitch = activity.findViewById(R.id.speed_switch);
        EditText speed = activity.findViewById(R.id.speed_value);
        // The module's stored speed 80 fills the field while the switch is still off.
        Host.waitUntil(() -> "80".equals(speed.getText().toString()) && !speedSwitch.isChecked());

        // Switched on with an out-of-range speed: a toast, and the switch turns itself off again.
        speed.setText("251");
        // The text color alone marks the value as invalid: 251 turns the field to this red, while
        // 30 below turns it back to white.
        assertEquals(Color.parseColor("#bf4d4d"), speed.getCurrentTextColor());
        speedSwitch.performClick();
        Host.waitUntil(() -> "Invalid speed value".equals(ShadowToast.getTextOfLatestToast()) && !speedSwitch.isChecked());

        speed.setText("30");
        assertEquals(Color.WHITE, speed.getCurrentTextColor());
        speedSwitch.performClick();
        Host.waitUntil(() -> module.speed == 30 && module.speedStatus == 1);
        speed.setText("251");
        // Cleared so the next assertion sees a toast raised by this Done action, not the earlier
        // toast with the same text.
        ShadowToast.reset();
        // Done with an invalid value only toasts, and the last assertion confirms 251 is never
        // sent; 0 then goes out with 1 after the comma, the switch having been turned on above.
        speed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Invalid speed value", ShadowToast.getTextOfLatestToast());
        speed.setText("0");
        speed.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitUntil(() -> module.requests().contains("at+speedbp=0,1"));
        assertFalse(module.requests().contains("at+speedbp=251,1"));
    }
}
