/*
 * Drives MainActivity under Robolectric through its start, page navigation, the
 * location-permission and location-provider dialogs, and the About and Misalignment screens. Each
 * test builds its own activity. start() is the common path: it grants location, builds the
 * activity and dismisses the usage warning so that the three pages can be reached. Host.reset runs
 * in both setUp and tearDown, and Host.pump follows each click or state change before anything is
 * read. Dialogs are read back through ShadowAlertDialog.getLatestAlertDialog, so a test only ever
 * sees the most recently shown one.
 */
package com.braribex.asc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, navigation, location, and the About and Misalignment screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    /**
     * Grants location before the activity is built, because setup itself asks for
     * ACCESS_FINE_LOCATION when it is not granted (see refusedLocationPermissionShowsItsDialog).
     * It then clicks button_accept and pumps after each step, so the returned activity has the
     * usage warning gone.
     */
    static MainActivity start() {
        Host.grantLocation();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.pump();
        activity.findViewById(R.id.button_accept).performClick();
        Host.pump();
        return activity;
    }

    /**
     * Reads, through the drawable's shadow, the resource id the ImageView's drawable was created
     * from, so it can be compared with R.drawable ids. The cast means the id must name an
     * ImageView.
     */
    private static int shown(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void usageWarningCoversThePagesUntilAcceptedAlsoAfterRecreation() {
        Host.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.pump();
        // The warning fragment is found by its tag straight after setup, before any click.
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("fragment_usagewarning"));

        controller.get().findViewById(R.id.button_accept).performClick();
        Host.pump();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("fragment_usagewarning"));

        // recreate replaces the activity instance. The warning must stay gone and the pager must
        // still have three pages, so acceptance has to outlive the old instance.
        controller.recreate();
        Host.pump();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("fragment_usagewarning"));
        assertEquals(3, ((ViewPager) controller.get().findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void navigationButtonsSwitchPagesAndTheSelectedPageIsHighlighted() {
        MainActivity activity = start();
        ViewPager pager = activity.findViewById(R.id.viewpager);

        // Pages are indexed 0 for button_asc, 1 for button_personal and 2 for button_settings. The
        // selected page's icon shows its _foreground drawable and the others their _background
        // drawable.
        activity.findViewById(R.id.button_settings).performClick();
        Host.pump();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.drawable.settings_foreground, shown(activity.getWindow().getDecorView(), R.id.imageview_settings));
        assertEquals(R.drawable.main_background, shown(activity.getWindow().getDecorView(), R.id.imageview_main));

        // Moving from page 2 to page 1 turns the settings icon back to settings_background.
        activity.findViewById(R.id.button_personal).performClick();
        Host.pump();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.profiles_foreground, shown(activity.getWindow().getDecorView(), R.id.imageview_profiles));
        assertEquals(R.drawable.settings_background, shown(activity.getWindow().getDecorView(), R.id.imageview_settings));

        activity.findViewById(R.id.button_asc).performClick();
        Host.pump();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.drawable.main_foreground, shown(activity.getWindow().getDecorView(), R.id.imageview_main));
    }

    @Test
    public void refusedLocationPermissionShowsItsDialog() {
        // Location is not granted here, so setup requests ACCESS_FINE_LOCATION, and the shadow
        // records that request.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The result is passed in directly with request code 1 and PERMISSION_DENIED. The dialog
        // title is compared with a literal English string, not a resource.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable Location Services", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void disabledLocationProviderShowsTheGpsDialogWhileTheActivityLives() {
        Host.grantLocation();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.pump();
        // With location granted and the providers left as Robolectric starts them, no dialog has
        // been shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        LocationManager locationManager = (LocationManager) Host.app().getSystemService(LocationManager.class);
        // Turning the network provider off while the activity lives is enough to raise the GPS
        // dialog, so the activity reacts to provider changes, not only to the state it finds at
        // start.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.app().getString(R.string.error_gps_title), shadowOf(dialog).getTitle().toString());

        // The provider is turned on again first, so that the later switch to off is a real change.
        // The activity is then destroyed and the dialog record cleared.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        controller.pause().stop().destroy();
        ShadowAlertDialog.reset();
        // After destroy, the same change must show no dialog, so the activity has stopped reacting
        // to provider changes by then.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.pump();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aboutOpensFromSettingsAndClosesBackToThePages() {
        MainActivity activity = start();
        activity.findViewById(R.id.about_text).performClick();
        Host.pump();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_about"));
        // Opening About leaves the pager INVISIBLE and hides the navigation fragment. Closing it
        // must undo both.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation).isHidden());

        activity.findViewById(R.id.button_close).performClick();
        Host.pump();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_about"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_navigation).isHidden());
    }

    @Test
    public void misalignmentOpensFromSettingsAndCloses() {
        MainActivity activity = start();
        activity.findViewById(R.id.button_change_misalignment).performClick();
        Host.pump();
        // Misalignment opens as a fragment found by the tag fragment_misalignment.
        View misalignment = activity.getSupportFragmentManager().findFragmentByTag("fragment_misalignment").getView();
        assertEquals(View.VISIBLE, misalignment.getVisibility());

        misalignment.findViewById(R.id.tv_close).performClick();
        Host.pump();
        // After tv_close, fragment_container has no children, so the misalignment view is removed,
        // not merely hidden.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildCount());
    }
}
