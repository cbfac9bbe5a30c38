/*
 * Shows a control screen where two number pickers adjust the front and rear axis values, two
 * switches drive bypass and speed bypass, and profiles can be opened, renamed, saved and
 * transmitted, all through static ControllerService calls. Incoming state arrives as local
 * broadcasts. The receiver is registered in onResume and removed in onPause, and it updates the
 * pickers, switches and profile-editing views. Each step a picker moves becomes one increase or
 * decrease command, and it also sets the mode on the four tutorial pages. A four-page tutorial
 * pager keeps its position in the default shared preferences.
 */
package com.braribex.asc.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.braribex.asc.BypassSwitch;
import com.braribex.asc.CarProfiles;
import com.braribex.asc.ConnectionStatus;
import com.braribex.asc.R;
import com.braribex.asc.UserProfile;
import com.braribex.asc.UserProfiles;
import com.braribex.asc.controller.ControllerService;
import com.braribex.asc.controller.ControllerService.Axis;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements View.OnClickListener so that the save and transmit buttons share one onClick that
 * dispatches on the view id.
 */
public class ASCFragment extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "fragment_asc";

    /**
     * Registry of live fragments, exposed by getInstances. An instance is added in onCreate and
     * removed in both onDetach and onDestroy; the second removal finds nothing and leaves the list
     * unchanged.
     */
    private static List<ASCFragment> instances = new ArrayList<>();

    private View saveProfileButton;
    private BypassSwitch bypassSwitch;
    private BypassSwitch speedSwitch;
    private TextView profileLabel;
    private TextView profileName;
    private LinearLayout lnSpeedValue;

    private NumberPicker frontPicker;
    private NumberPicker rearPicker;
    private EditText speedValue;
    private Handler handler;

    /**
     * True from the moment a profile is opened by broadcast until editing is cancelled or the page
     * is hidden while a user profile is open.
     */
    private boolean editingProfile = false;

    /**
     * Set from the bypass status broadcast when its mode value is 2 or more. While true, the
     * bypass switch listener sends nothing.
     */
    private boolean bypassSwitchDisabled = false;

    /**
     * Name typed into the rename dialog, held only in memory until save. It is reset to null
     * whenever another profile is opened, so an unsaved rename never carries over.
     */
    private String changedProfileName = null;
    /**
     * Id exactly as it came in the broadcast. For car profiles it is kept unshifted, although the
     * lookup uses id minus one.
     */
    private Integer editedProfileId = null;
    /**
     * Read from the edit broadcast's extra_status. When true, transmit is hidden, renaming is
     * refused, and hiding the page does not end editing.
     */
    private boolean editingCarProfileStatus = false;
    private ViewPager viewPage;
    private ImageView imgLeft, imgRight;
    private ImageView imgStep1, imgStep2, imgStep3, imgStep4;

    private TutorialPageAdapter carAdapter;
    /**
     * INST_CURRENT_CAR_VALUE is used as a key both in the saved-state bundle and in shared
     * preferences. Only the shared-preferences value is read back, in onViewCreated.
     */
    private static final String INST_CURRENT_FRONT_VALUE = "current_front_value";
    private static final String INST_CURRENT_REAR_VALUE = "current_rear_value";
    private static final String INST_CURRENT_CAR_VALUE = "current_car_value";

    /**
     * Dispatches on the action string. Because it is registered only between onResume and onPause,
     * the view fields set in onViewCreated already exist when it runs.
     */
    private BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("ASC", "Receive ACTION " + action);
            if ("action_axis_value_changed".equals(action)) {
                onAxisValueChanged(intent);
            } else if ("action_edit_profile_clicked".equals(action)) {
                onEditProfileClicked(intent);
            } else if ("action_select_profile_clicked".equals(action)) {
                // Selecting a profile and editing one take the same path, so either action opens
                // the profile in the pickers.
                onEditProfileClicked(intent);
            } else if ("action_cancel_profile_editing".equals(action)) {
                onCancelEditing(intent);
            } else if ("connection_status_changed".equals(action)) {
                // Missing extras default to 0. The pickers move only once both have been bound.
                Integer initialFrontValue = intent.getIntExtra("initial_front_value", 0);
                Integer initialRearValue = intent.getIntExtra("initial_rear_value", 0);
                if (frontPicker != null && rearPicker != null) {
                    frontPicker.setValue(initialFrontValue);
                    rearPicker.setValue(initialRearValue);
                }
            } else if ("action_bypass_status".equals(action)) {
                String status = intent.getStringExtra("extra_status");
                int modeValue = intent.getIntExtra("extra_new_value", 0);
                // The flag is set before setChecked below, so the switch listener already sees the
                // new state. For example, mode 3 gives the label "Bypass-Mode (Car): 3" and a
                // disabled switch, and the resulting check change sends no command.
                bypassSwitchDisabled = modeValue >= 2;
                if (bypassSwitch != null) {
                    if (modeValue >= 2) {
                        bypassSwitch.setText("Bypass-Mode (Car): " + modeValue);
                    } else {
                        bypassSwitch.setText("Bypass-Mode");
                    }
                }
                if (bypassSwitch != null && "on".equals(status)) {
                    bypassSwitch.setChecked(true);
                } else if (bypassSwitch != null) {
                    bypassSwitch.setChecked(false);
                }
                if (bypassSwitch != null) {
                    bypassSwitch.setEnabled(!bypassSwitchDisabled);
                }
            } else if ("action_speed_bypass_status".equals(action)) {
                // The switch follows the module's status without sending it back.
                Log.d("ASC", "ACTION_SPEED_BYPASS_STATUS");
                String status = intent.getStringExtra("extra_status");
                speedSwitchProgrammaticChange = true;
                if (speedSwitch != null && "on".equals(status)) {
                    speedSwitch.setChecked(true);
                } else if (speedSwitch != null) {
                    speedSwitch.setChecked(false);
                }
                speedSwitchProgrammaticChange = false;
                // A missing speed extra shows as 0, which speedValueIsInRange accepts.
                int speedValueInt = intent.getIntExtra("extra_new_value", 0);
                if (speedValue != null) speedValue.setText("" + speedValueInt);
            }
        }

        // Leaves edit mode by hiding the save button and name views and showing transmit again,
        // then tells the service that editing has ended. setUserVisibleHint repeats these same
        // steps.
        private void onCancelEditing(Intent intent) {
            editingProfile = false;
            saveProfileButton.setVisibility(View.GONE);
            profileLabel.setVisibility(View.GONE);
            profileName.setVisibility(View.GONE);
            getView().findViewById(R.id.button_transmit).setVisibility(View.VISIBLE);
            ControllerService.endProfileEditing(getActivity());
        }

        private void onEditProfileClicked(Intent intent) {
            // -1 is the default when no id is sent; such a broadcast is ignored and leaves edit
            // mode untouched.
            int profileId = intent.getIntExtra("extra_profile_id", -1);
            Log.d("ASC", "onEditProfileClicked - Profile ID = " + profileId + " " + (editingCarProfileStatus ? "Drive Select" : "App Profile"));
            if (profileId == -1) return;
            editingCarProfileStatus = intent.getBooleanExtra("extra_status", false);

            UserProfile selectedProfile;
            if (editingCarProfileStatus) {
                // Car profiles are looked up one below the broadcast id, so id 1 reads car profile
                // 0. User profiles use the id unchanged.
                selectedProfile = CarProfiles.getInstance().getProfileById(profileId - 1);
            } else {
                selectedProfile = UserProfiles.INSTANCE.getProfileById(profileId);
            }
            if(selectedProfile == null) {
                Log.d("ASC", "onEditProfileClicked - Profile not found " + profileId);
            }
            // A profile that is not found only produces a log line. The current picker values and
            // edit state stay as they were.
            if (selectedProfile != null) {
                editingProfile = true;
                changedProfileName = null;
                editedProfileId = profileId;
                ControllerService.editProfile(getActivity(), profileId, editingCarProfileStatus);
                // The bounds change before the values are set, so the picker clamps a value to the
                // profile's own limits, not to those of an earlier profile.
                frontPicker.setMaxValue(selectedProfile.getMaxFrontValue());
                frontPicker.setMinValue(selectedProfile.getMinFrontValue());
                rearPicker.setMaxValue(selectedProfile.getMaxRearValue());
                rearPicker.setMinValue(selectedProfile.getMinRearValue());
                frontPicker.setValue(selectedProfile.getFrontValue());
                rearPicker.setValue(selectedProfile.getRearValue());
                // Turning off wrapping makes scrolling stop at the profile's minimum and maximum
                // instead of jumping to the other end.
                frontPicker.setWrapSelectorWheel(false);
                rearPicker.setWrapSelectorWheel(false);
                profileLabel.setText("Profile " + selectedProfile.getId() + " - ");
                setProfileNameText(selectedProfile.getName());
                // The click handler on the name view reads this tag back to know which user
                // profile to rename.
                profileName.setTag(profileId);
                profileLabel.setVisibility(View.GONE);
                profileName.setVisibility(View.VISIBLE);
                // Transmit stays available only while a user profile is being edited.
                getView().findViewById(R.id.button_transmit).setVisibility(editingCarProfileStatus ? View.GONE : View.VISIBLE);
                saveProfileButton.setVisibility(View.VISIBLE);
            }
        }

        private void onAxisValueChanged(Intent intent) {
            // Only FRONT and REAR move a picker. The value defaults to 0 when the extra is
            // missing.
            Axis axis = (Axis)intent.getSerializableExtra("extra_axis");
            int newValue = intent.getIntExtra("extra_new_value", 0);
            switch (axis) {
                case FRONT:
                    frontPicker.setValue(newValue);
                    break;
                case REAR:
                    rearPicker.setValue(newValue);
                    break;
            }
        }
    };
    /**
     * Set around the automatic uncheck after an invalid speed and around changes that follow the
     * module's status. It stops those changes from sending a speed command.
     */
    private boolean speedSwitchProgrammaticChange = false;

    /**
     * Returns the live static list itself, so callers see later additions and removals.
     */
    public static List<ASCFragment> getInstances() { return instances; }

    public static ASCFragment newInstance() {
        return new ASCFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instances.add(this);
        handler = new Handler();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Front and rear values are stored so that onViewCreated can restore the pickers after
        // recreation.
        outState.putInt(INST_CURRENT_FRONT_VALUE, frontPicker.getValue());
        outState.putInt(INST_CURRENT_REAR_VALUE, rearPicker.getValue());
        outState.putInt(INST_CURRENT_CAR_VALUE, viewPage.getCurrentItem());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_asc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bypassSwitch = view.findViewById(R.id.bypass_switch);
        bypassSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A user toggle sends the new bypass state only while the module has not disabled
                // the switch.
                if (!bypassSwitchDisabled) {
                    ControllerService.setBypass(getActivity(), isChecked);
                }
            }
        });

        speedSwitch = view.findViewById(R.id.speed_switch);
        speedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A non-numeric or empty field parses as 0. For example, with "20" typed, the
                // check fails, a toast appears and the switch is turned back off. With "120"
                // typed, setSpeedBypass gets the checked state and 120.
                if (!speedSwitchProgrammaticChange) {
                    String speedValueString = speedValue.getText().toString();
                    int speed = 0;
                    try {
                        speed = Integer.parseInt(speedValueString);
                    } catch (NumberFormatException ignore) {}
                    if(speedValueIsInRange(speed)) {
                        ControllerService.setSpeedBypass(getActivity(), isChecked, speed);
                    } else {
                        Toast.makeText(getActivity(), "Invalid speed value", Toast.LENGTH_LONG).show();
                        // runOnUiThread is called from a new thread, so the uncheck is posted and
                        // runs after this listener has returned. The flag around it stops that
                        // uncheck from sending a command.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        speedSwitchProgrammaticChange = true;
                                        speedSwitch.setChecked(false);
                                        speedSwitchProgrammaticChange = false;
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });

        speedValue = view.findViewById(R.id.speed_value);
        speedValue.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Enter key (on its way down) or IME_ACTION_DONE commits the value.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Focus is cleared and the keyboard hidden before sending. Returning true
                    // consumes the action, so no further editor handling runs.
                    speedValue.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(speedValue.getWindowToken(), 0);
                    int speed = 0;
                    try {
                        speed = Integer.parseInt(speedValue.getText().toString());
                    } catch (NumberFormatException ignore) {}
                    // The same range check as in the switch listener keeps invalid speeds back.
                    if (speedValueIsInRange(speed)) {
                        // The current switch state is resent together with the new speed, so a
                        // running speed bypass picks up the changed value.
                        ControllerService.setSpeedBypass(getActivity(), speedSwitch.isChecked(), speed);
                    } else {
                        Toast.makeText(getActivity(), "Invalid speed value", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                return false;
            }
        });
        speedValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Colors the field as the user types. "25" turns it red, "30" white, and an empty
                // field parses as 0 and stays white.
                int speed = 0;
                try {
                    speed = Integer.parseInt(s.toString());
                } catch (NumberFormatException ignore) {}
                if(speedValueIsInRange(speed)) speedValue.setTextColor(Color.WHITE);
                else speedValue.setTextColor(Color.parseColor("#bf4d4d"));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        frontPicker = view.findViewById(R.id.front_picker);
        frontPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // Turns a jump of the picker into single steps. For example, 2 to 5 calls
                // onFrontIncreasePressed three times, and 5 to 2 calls the decrease three times.
                // Equal values loop zero times.
                if(newVal > oldVal) {
                    for(int i=0; i<newVal-oldVal; i++) {
                        onFrontIncreasePressed();
                    }
                } else {
                    for(int i=0; i<oldVal-newVal; i++) {
                        onFrontDecreasePressed();
                    }
                }
            }
        });
        rearPicker = view.findViewById(R.id.rear_picker);
        rearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // Same stepping as the front picker: one rear command for each unit of difference.
                if(newVal > oldVal) {
                    for(int i=0; i<newVal-oldVal; i++) {
                        onRearIncreasePressed();
                    }
                } else {
                    for(int i=0; i<oldVal-newVal; i++) {
                        onRearDecreasePressed();
                    }
                }
            }
        });

        lnSpeedValue = view.findViewById(R.id.ln_speed_value);
        profileLabel = view.findViewById(R.id.profile_label);
        profileName = view.findViewById(R.id.profile_name);
        profileName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set when a profile is opened. Only user profiles can be renamed. The
                // new name is shown and kept in changedProfileName, and is not stored until save.
                int profileId = (Integer)v.getTag();
                if(editingCarProfileStatus == true) return;
                UserProfile selectedProfile = UserProfiles.INSTANCE.getProfileById(profileId);
                String profileName = selectedProfile.getName();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.rename_profile);
                final EditText editText = new EditText(getActivity());
                editText.setText(profileName);
                builder.setView(editText);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString();
                        changedProfileName = name;
                        setProfileNameText(name);
                    }
                });
                builder.show();
            }
        });
        saveProfileButton = view.findViewById(R.id.button_save_profile);
        saveProfileButton.setOnClickListener(this);
        view.findViewById(R.id.button_transmit).setOnClickListener(this);

        viewPage = view.findViewById(R.id.view_pager);
        imgStep1 = view.findViewById(R.id.img_step1);
        imgStep2 = view.findViewById(R.id.img_step2);
        imgStep3 = view.findViewById(R.id.img_step3);
        imgStep4 = view.findViewById(R.id.img_step4);
        imgLeft = view.findViewById(R.id.img_left);
        imgRight = view.findViewById(R.id.img_right);
        // The arrows move one page at a time and stop at 0 on the left and 3 on the right,
        // matching the adapter's four pages.
        imgLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewPage.getCurrentItem() != 0) {
                    viewPage.setCurrentItem(viewPage.getCurrentItem() - 1);
                }
            }
        });
		imgRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (viewPage.getCurrentItem() != 3) {
					viewPage.setCurrentItem(viewPage.getCurrentItem() + 1);
				}
			}
		});
        carAdapter = new TutorialPageAdapter(getChildFragmentManager());
        viewPage.setAdapter(carAdapter);
        // A limit of 4 with four pages keeps every tutorial page attached while the user swipes.
        viewPage.setOffscreenPageLimit(4);
        viewPage.setCurrentItem(0);
        viewPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Fills the dot for the selected page, clears the others and persists the index,
                // so the same page returns the next time the view is built.
                if (i == 0) {
                    imgStep1.setImageResource(R.drawable.circle);
                    imgStep2.setImageResource(R.drawable.circle_none);
                    imgStep3.setImageResource(R.drawable.circle_none);
                    imgStep4.setImageResource(R.drawable.circle_none);
                    saveSharedPreferences(i);
                } else if (i == 1) {
                    imgStep1.setImageResource(R.drawable.circle_none);
                    imgStep2.setImageResource(R.drawable.circle);
                    imgStep3.setImageResource(R.drawable.circle_none);
                    imgStep4.setImageResource(R.drawable.circle_none);
                    saveSharedPreferences(i);
                } else if (i == 2) {
                    imgStep1.setImageResource(R.drawable.circle_none);
                    imgStep2.setImageResource(R.drawable.circle_none);
                    imgStep3.setImageResource(R.drawable.circle);
                    imgStep4.setImageResource(R.drawable.circle_none);
                    saveSharedPreferences(i);
                } else if (i == 3) {
                    imgStep1.setImageResource(R.drawable.circle_none);
                    imgStep2.setImageResource(R.drawable.circle_none);
                    imgStep3.setImageResource(R.drawable.circle_none);
                    imgStep4.setImageResource(R.drawable.circle);
                    saveSharedPreferences(i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // The pickers are restored only after recreation. A fresh view keeps the layout's values
        // until a broadcast arrives.
        if (savedInstanceState != null) {
            int frontValue = savedInstanceState.getInt(INST_CURRENT_FRONT_VALUE);
            int rearValue = savedInstanceState.getInt(INST_CURRENT_REAR_VALUE);
            frontPicker.setValue(frontValue);
            rearPicker.setValue(rearValue);
        }
        // The listener is attached by now. When the saved position differs from page 0,
        // onPageSelected runs, updates the dots and writes the same index back.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int mCurrentCarPosition = sp.getInt(INST_CURRENT_CAR_VALUE, 0);
        viewPage.setCurrentItem(mCurrentCarPosition);
    }

    /**
     * apply() writes to disk in the background, so page swipes do not block the UI.
     */
    private void saveSharedPreferences(int i) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(INST_CURRENT_CAR_VALUE, i);
        editor.apply();
    }

    /**
     * Hides both switches and the speed row and disables the pickers. No shown code brings them
     * back.
     */
    public void connectFailed() {
        bypassSwitch.setVisibility(View.GONE);
        speedSwitch.setVisibility(View.GONE);
        lnSpeedValue.setVisibility(View.GONE);
        frontPicker.setEnabled(false);
        rearPicker.setEnabled(false);
    }

    /**
     * Static helper that hides the keyboard from any view's window for the given activity.
     */
    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lists exactly the actions the receiver handles. Registering here and unregistering in
        // onPause keeps broadcasts from reaching a paused fragment.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_axis_value_changed");
        filter.addAction("action_edit_profile_clicked");
        filter.addAction("action_select_profile_clicked");
        filter.addAction("action_cancel_profile_editing");
        filter.addAction("connection_status_changed");
        filter.addAction("action_bypass_status");
        filter.addAction("action_speed_bypass_status");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventsReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventsReceiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(!isVisibleToUser && editingProfile && editingCarProfileStatus == false) {
            editingProfile = false;
            saveProfileButton.setVisibility(View.GONE);
            profileLabel.setVisibility(View.GONE);
            profileName.setVisibility(View.GONE);
            getView().findViewById(R.id.button_transmit).setVisibility(View.VISIBLE);
            ControllerService.endProfileEditing(getActivity());
        }
    }

    @Override
	public void onClick(View v) {
        Log.d("ASC", "OnClick");
        // Save goes through the locale check before saving; transmit goes straight to its
        // connection check.
        switch(v.getId()) {
            case R.id.button_save_profile:
                checkLocaleAndValue();
                break;
            case R.id.button_transmit:
                onTransmitPressed();
                break;
        }
    }

    private void checkLocaleAndValue() {
        Locale locale = ConfigurationCompat.getLocales(getResources().getConfiguration()).get(0);

        // With a device country of DE, AT or CH and either picker below -30, the save waits for
        // confirmation. For example, front -31 shows the dialog, while front -30 saves at once.
        // Cancel does nothing.
        if((locale.getCountry().equals("DE")||locale.getCountry().equals("AT")||locale.getCountry().equals("CH")) && (frontPicker.getValue() < -30 || rearPicker.getValue() < -30)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.mm_warning_title);
            builder.setMessage(R.string.mm_warning_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.mm_warning_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onSaveProfilePressed();
                }
            });
            builder.show();
        } else {
            onSaveProfilePressed();
        }
    }

	private void onSaveProfilePressed() {
        // Offline, only a toast is shown; no rename is stored and nothing is sent to the service.
        if(ConnectionStatus.getStatus() != ConnectionStatus.Status.CONNECTED) {
            Toast.makeText(getActivity(), R.string.profiles_cant_be_saved_in_offline_mode, Toast.LENGTH_SHORT).show();
            return;
        }
        // The rename is stored locally and a broadcast tells listeners to refresh.
        if(editingCarProfileStatus == false && changedProfileName != null) {
            UserProfiles.INSTANCE.setLocalNameForProfile(getActivity(), editedProfileId, changedProfileName);
            Intent intent = new Intent("action_profile_saved");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        // The save command is sent whether or not a rename happened. The success toast appears
        // right after the call returns.
        ControllerService.saveProfile(getActivity());
        Toast.makeText(getActivity(), R.string.profiles_saved_success, Toast.LENGTH_SHORT).show();
    }

    /**
     * Each step first sets the axis mode on all four tutorial pages through their static
     * instances, then sends one command. Rear steps and decreases follow the same pattern.
     */
    private void onFrontIncreasePressed() {
        FragmentTutorialPage1.getInstance().setMode("front");
        FragmentTutorialPage2.getInstance().setMode("front");
        FragmentTutorialPage3.getInstance().setMode("front");
        FragmentTutorialPage4.getInstance().setMode("front");
        ControllerService.increase(getActivity(), Axis.FRONT);
    }

    private void onFrontDecreasePressed() {
        FragmentTutorialPage1.getInstance().setMode("front");
        FragmentTutorialPage2.getInstance().setMode("front");
        FragmentTutorialPage3.getInstance().setMode("front");
        FragmentTutorialPage4.getInstance().setMode("front");
        ControllerService.decrease(getActivity(), Axis.FRONT);
    }

    private void onRearIncreasePressed() {
        FragmentTutorialPage1.getInstance().setMode("rear");
        FragmentTutorialPage2.getInstance().setMode("rear");
        FragmentTutorialPage3.getInstance().setMode("rear");
        FragmentTutorialPage4.getInstance().setMode("rear");
        ControllerService.increase(getActivity(), Axis.REAR);
    }

    private void onRearDecreasePressed() {
        FragmentTutorialPage1.getInstance().setMode("rear");
        FragmentTutorialPage2.getInstance().setMode("rear");
        FragmentTutorialPage3.getInstance().setMode("rear");
        FragmentTutorialPage4.getInstance().setMode("rear");
        ControllerService.decrease(getActivity(), Axis.REAR);
    }
    
    private void onTransmitPressed() {
        // Transmitting needs a connected module; otherwise a toast explains why nothing happened.
        if(ConnectionStatus.getStatus() != ConnectionStatus.Status.CONNECTED) {
            Toast.makeText(getActivity(), R.string.transmit_failed_no_module_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        ControllerService.transmit(getActivity());
    }

    private void setProfileNameText(String name) {
        // A null or blank name shows the placeholder string. Otherwise the name is lowercased,
        // trimmed and given a capital first letter: "  MY CAR " becomes "My car".
        String textToSet = null;
        if(name == null || name.trim().length() <= 0) {
            textToSet = getString(R.string._no_name_);
        } else {
            textToSet = StringUtils.capitalize(name.toLowerCase().trim());
        }
        profileName.setText(textToSet);
    }

    boolean speedValueIsInRange(int speed) {
        // Accepts 0 or 30 through 250 inclusive. For example, 29 and 251 are rejected, while 30
        // and 250 pass.
        return(speed == 0 || (speed >= 30 && speed <= 250));
    }

    /**
     * Supplies the four tutorial pages. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the
     * visible page reaches the resumed state.
     */
    private class TutorialPageAdapter extends FragmentPagerAdapter {
        public TutorialPageAdapter(FragmentManager childFragmentManager) {
            super(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 each return a new page fragment. The adapter calls this only for
            // positions below getCount.
            switch (position) {
                case 0:
                    return new FragmentTutorialPage1();
                case 1:
                    return new FragmentTutorialPage2();
                case 2:
                    return new FragmentTutorialPage3();
                case 3:
                    return new FragmentTutorialPage4();
            }
            return null;
        }

        @Override
        public int getItemPosition(Object object){
            // POSITION_NONE makes the ViewPager rebuild every page whenever the adapter reports a
            // data change.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }
}
