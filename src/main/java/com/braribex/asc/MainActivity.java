/*
 * Hosts a three-page ViewPager (ASC, personal, settings) and lays the usage warning, about and
 * misalignment screens over it in a shared container. Local broadcasts from the fragments drive
 * navigation and state, and each page change is rebroadcast with its index. While started, the
 * activity asks ControllerService to connect with the stored PIN, and it disconnects only after
 * both onPause and a loss of window focus. Two flags survive recreation, and location provider
 * changes are watched once the fine location permission is held.
 */
package com.braribex.asc;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.braribex.asc.controller.ControllerService;
import com.braribex.asc.fragments.ASCFragment;
import com.braribex.asc.fragments.AboutFragment;
import com.braribex.asc.fragments.MisalignmentFragment;
import com.braribex.asc.fragments.PersonalFragment;
import com.braribex.asc.fragments.SettingsFragment;
import com.braribex.asc.fragments.UsageWarningFragment;

public class MainActivity extends FragmentActivity {

    /**
     * Broadcast sent on each page change, carrying the new page index in EXTRA_INDEX.
     */
    public static final String ACTION_VIEWPAGER_PAGE_SELECTED = "action_viewpager_page_selected";

    public static final String EXTRA_INDEX = "extra_index";

    private static final int REQUEST_LOCATION_PERMISSION = 1;


    /**
     * Keys under which the two flags are saved and restored across recreation.
     */
    private static final String INST_HAS_READ_USAGE_WARNING = "has_read_usage_warning";
    private static final String INST_AUTOMATIC_CONNECTTION_ATTEMPT_FAILED = "automatic_connection_attempt_failed";

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;

    /**
     * Both must be true before handleFocusChange disconnects; onStart clears both and onResume
     * clears only onPauseCalled.
     */
    private boolean onPauseCalled = false;
    private boolean onFocusChangedWithFalseCalled = false;

    /**
     * Set by the action_connecting_failed broadcast and kept across recreation.
     */
    private boolean automaticConnectionAttemptFailed = false;
    /**
     * Once true, onCreate no longer adds the usage warning overlay.
     */
    private boolean hasReadUsageWarning = false;
    private LocationListener locationListener;

    /**
     * Receives the fragments' local broadcasts while the activity is started; it is registered in
     * onStart and unregistered in onStop.
     */
    private BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_user_has_read_usage_warning".equals(action)) {
                onUsageWarningRead();
            } else if ("navigation_asc_clicked".equals(action)) {
                onNavigationAscClicked();
            } else if ("navigation_personal_clicked".equals(action)) {
                onNavigationPersonalClicked();
            } else if ("navigation_settings_clicked".equals(action)) {
                onNavigationSettingsClicked();
            } else if ("action_edit_profile_clicked".equals(action)) {
                // Switches to the ASC page without the scroll animation the navigation actions
                // use.
                viewPager.setCurrentItem(PagerAdapter.INDEX_ASC, false);
            } else if ("action_connecting_failed".equals(action)) {
                automaticConnectionAttemptFailed = true;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // For GPS
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Only provider on and off events act; a disabled provider opens a dialog whose button
        // leads to the system location settings.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location)
            {

            }

            public void onStatusChanged(String provider, int status, Bundle extras)
            {

            }

            public void onProviderEnabled(String provider)
            {
                Log.d("Status", "onProviderEnabled");
            }

            public void onProviderDisabled(String provider)
            {
                Log.d("Status", "onProviderDisabled");

                AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle(R.string.error_gps_title);
                alertDialog.setMessage(getResources().getString(R.string.error_gps_message));
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }
                });
                alertDialog.show();
            }
        };

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());

        // Updates are requested only when the permission is already held, on every change with no
        // minimum time or distance; otherwise the system prompt is shown and its answer arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_LOCATION_PERMISSION);
        }
        else locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

        // A limit of 2 keeps up to two pages on either side of the current one alive, so all three
        // pages stay created.
        final int OFFSCREEN_PAGE_LIMIT_3_PAGES = 2;
        viewPager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT_3_PAGES);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // Position i is 0 for ASC, 1 for personal and 2 for settings, matching
                // PagerAdapter's index constants.
                Intent intent = new Intent(ACTION_VIEWPAGER_PAGE_SELECTED);
                intent.putExtra(EXTRA_INDEX, i);
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Only the usage warning flag is read here; the connection flag is restored in
        // onRestoreInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey(INST_HAS_READ_USAGE_WARNING)) {
            hasReadUsageWarning = savedInstanceState.getBoolean(INST_HAS_READ_USAGE_WARNING, false);
        }

        // After recreation the fragment manager restores the warning fragment itself, so a new one
        // is added only when none exists under that tag and the user has not read it. If the about
        // overlay was restored instead, the pager and navigation are hidden again to match what
        // onAboutClicked set up.
        if (getSupportFragmentManager().findFragmentByTag("fragment_usagewarning") == null && !hasReadUsageWarning) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, getUsageWarningFragment(), "fragment_usagewarning")
                    .commit();
        } else if (getSupportFragmentManager().findFragmentByTag("fragment_about") != null) {
            viewPager.setVisibility(View.INVISIBLE);
            Fragment navigation = getSupportFragmentManager().findFragmentById(R.id.fragment_navigation);
            getSupportFragmentManager().beginTransaction().hide(navigation).commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denial, like a cancelled request, shows a dialog whose button opens the location
            // settings.
            case REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                    alertDialog.setTitle("Enable Location Services");
                    alertDialog.setMessage("Allow ASC to access your location while you use the app. ASC needs that to be able to get the WIFI Name (SSID).");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            automaticConnectionAttemptFailed = savedInstanceState.getBoolean(INST_AUTOMATIC_CONNECTTION_ATTEMPT_FAILED, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        registerReceiver();
        Log.d("ASC", "MainActivity.onStart()");
        // Reconnects each time the activity becomes visible, but only when a PIN has been stored
        // and the status is not already CONNECTED.
        String pinCode = SettingsFragment.getPersistedPinCode(this);
        if (pinCode != null && ConnectionStatus.getStatus() != ConnectionStatus.Status.CONNECTED) {
            ControllerService.connect(this, pinCode, true);
        }

        // A fresh start clears both disconnect flags so an earlier pause cannot combine with a
        // later focus loss.
        onPauseCalled = false;
        onFocusChangedWithFalseCalled = false;
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_user_has_read_usage_warning");
        filter.addAction("navigation_asc_clicked");
        filter.addAction("navigation_personal_clicked");
        filter.addAction("navigation_settings_clicked");
        filter.addAction("action_edit_profile_clicked");
        filter.addAction("action_connecting_failed");
        LocalBroadcastManager.getInstance(this).registerReceiver(eventsReceiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        onPauseCalled = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            outState = new Bundle();
        }

        // Both flags go into the saved state; hasReadUsageWarning is read back in onCreate.
        outState.putBoolean(INST_HAS_READ_USAGE_WARNING, hasReadUsageWarning);
        outState.putBoolean(INST_AUTOMATIC_CONNECTTION_ATTEMPT_FAILED, automaticConnectionAttemptFailed);
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseCalled = true;
        handleFocusChange();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus resets the flag. A dialog that takes focus without pausing does not
        // disconnect, while pressing home pauses and drops focus and so disconnects, in whichever
        // order the two calls arrive.
        onFocusChangedWithFalseCalled = !hasFocus;
        handleFocusChange();
    }

    private void handleFocusChange() {
        if (onPauseCalled && onFocusChangedWithFalseCalled) {
            // disconnect only once both onPause() and a loss of window focus have been seen
            ControllerService.disconnect(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with registerReceiver in onStart, so broadcasts sent while the activity is stopped
        // are not received.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventsReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
    }

    private void onNavigationAscClicked() {
        viewPager.setCurrentItem(PagerAdapter.INDEX_ASC);
    }

    private void onNavigationPersonalClicked() {
        viewPager.setCurrentItem(PagerAdapter.INDEX_PERSONAL);
    }

    private void onNavigationSettingsClicked() {
        viewPager.setCurrentItem(PagerAdapter.INDEX_SETTINGS);
    }

    private void onUsageWarningRead() {
        hasReadUsageWarning = true;
        // Removes the warning overlay; getUsageWarningFragment returns the added instance when one
        // is found by its tag.
        getSupportFragmentManager().beginTransaction().remove(getUsageWarningFragment()).commit();
    }

    /**
     * Returns the fragment already registered under the warning tag, or a fresh instance when
     * there is none; onCreate uses this to add one and onUsageWarningRead to remove the existing
     * one.
     */
    private UsageWarningFragment getUsageWarningFragment() {
        UsageWarningFragment fragment = (UsageWarningFragment) getSupportFragmentManager().findFragmentByTag("fragment_usagewarning");
        if (fragment == null) {
            fragment = UsageWarningFragment.newInstance();
        }
        return fragment;
    }

    /**
     * Hides the pager and navigation and adds the about overlay under its tag, which onCreate
     * checks to rebuild this hidden state and onAboutClosed uses to remove it.
     */
    public void onAboutClicked() {

        // hide the viewPager
        viewPager.setVisibility(View.INVISIBLE);

        // hide navigation
        Fragment navigation = getSupportFragmentManager().findFragmentById(R.id.fragment_navigation);
        getSupportFragmentManager().beginTransaction().hide(navigation).commit();

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new AboutFragment(), "fragment_about").commit();
    }

    /**
     * Undoes onAboutClicked: the pager is shown again, and the overlay removal and navigation show
     * happen in one transaction.
     */
    public void onAboutClosed() {
        // show the viewPager again
        viewPager.setVisibility(View.VISIBLE);
        Fragment aboutFragment = getSupportFragmentManager().findFragmentByTag("fragment_about");

        // show navigation again
        Fragment navigation = getSupportFragmentManager().findFragmentById(R.id.fragment_navigation);

        getSupportFragmentManager().beginTransaction().remove(aboutFragment).show(navigation).commit();
    }

    /**
     * Unlike the about overlay, this one goes on the back stack, so Back also removes it; the
     * pager and navigation are left as they are.
     */
    public void onMisalignmentClicked() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, new MisalignmentFragment(), "fragment_misalignment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Removes the misalignment overlay by its tag and makes the pager and navigation visible.
     */
    public void onMisalignmentClosed() {
        viewPager.setVisibility(View.VISIBLE);
        Fragment misalignmentFragment = getSupportFragmentManager().findFragmentByTag("fragment_misalignment");
        Fragment navigation = getSupportFragmentManager().findFragmentById(R.id.fragment_navigation);
        getSupportFragmentManager().beginTransaction().remove(misalignmentFragment).show(navigation).commit();
    }

    /**
     * FragmentPagerAdapter calls getItem only when no fragment for that position is already in the
     * fragment manager, so after recreation the restored page fragments are reused.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public static final int INDEX_ASC = 0;
        public static final int INDEX_PERSONAL = 1;
        public static final int INDEX_SETTINGS = 2;

        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int index) {
            switch (index) {
                case INDEX_ASC:
                    return ASCFragment.newInstance();
                case INDEX_PERSONAL:
                    return PersonalFragment.newInstance();
                case INDEX_SETTINGS:
                    return SettingsFragment.newInstance();
            }
            // Indexes outside 0 to 2 return null; getCount keeps the pager within that range.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
