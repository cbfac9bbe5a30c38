/*
 * Builds the app's public widgets directly on the application context and checks that BypassSwitch
 * starts checked, that HoldButton repeats its event while a long press lasts and stops on release
 * or cancel, and which typeface RobotoTextView takes from a real layout. HoldButton timing is
 * measured with real Thread.sleep calls.
 */
package com.braribex.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** The public widgets: BypassSwitch, HoldButton, RobotoTextView and RobotoEditText. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void bypassSwitchStartsChecked() {
        assertTrue(new BypassSwitch(Host.app(), null).isChecked());
    }

    @Test
    public void holdButtonRepeatsItsEventWhileHeldAndStopsOnRelease() throws Exception {
        HoldButton button = new HoldButton(Host.app(), null);
        AtomicInteger events = new AtomicInteger();
        button.setOnLongPressedListener(events::incrementAndGet);

        // Within 450 ms of a long click, the listener must fire at least 3 times.
        assertTrue(button.performLongClick());
        Thread.sleep(450);
        int held = events.get();
        assertTrue("events while held: " + held, held >= 3);

        long now = SystemClock.uptimeMillis();
        // After ACTION_UP, the count must not grow during the next 300 ms.
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        int released = events.get();
        Thread.sleep(300);
        assertEquals(released, events.get());
    }

    @Test
    public void holdButtonStopsWhenAParentCancelsThePressAndSurvivesADetachDuringIt() throws Exception {
        HoldButton button = new HoldButton(Host.app(), null);
        AtomicInteger events = new AtomicInteger();
        button.setOnLongPressedListener(events::incrementAndGet);
        button.performLongClick();
        long now = SystemClock.uptimeMillis();
        // ACTION_CANCEL must stop the repeats just as a release does.
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        Thread.sleep(50);
        int cancelled = events.get();
        Thread.sleep(300);
        assertEquals(cancelled, events.get());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(button);
        // The button is detached from its window during a press and attached again. The test
        // passes if the release that follows throws nothing.
        button.performLongClick();
        ((ViewGroup) button.getParent()).removeView(button);
        activity.setContentView(button);
        button.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void robotoTextViewTakesItsFontByFontFamilyAndRobotoEditTextInflates() {
        View settings = LayoutInflater.from(Host.app()).inflate(R.layout.fragment_settings, null);
        RobotoTextView car = settings.findViewById(R.id.labeL_car);
        RobotoTextView version = settings.findViewById(R.id.labeL_version);
        assertNotNull(car.getTypeface());
        // assertSame requires TypefaceUtils to return the same Typeface object for the same name
        // on each call.
        assertSame(TypefaceUtils.getTypeface(Host.app(), TypefaceUtils.ROBOTO_LIGHT), car.getTypeface());
        assertSame(TypefaceUtils.getTypeface(Host.app(), TypefaceUtils.ROBOTO_CONDENSED), version.getTypeface());
        assertTrue(settings.findViewById(R.id.field_pin) instanceof RobotoEditText);
    }
}
