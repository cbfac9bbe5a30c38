/*
 * Drives a settings screen that connects to a car controller over Wi-Fi, lets the user enter and
 * change a four-digit PIN, toggles show mode with front and rear axis values, and flips up to
 * three controller options. User actions go out as static calls on ControllerService. Results come
 * back as local broadcasts, which eventsReceiver turns into UI updates; the receiver is registered
 * only between onResume and onPause. Several boolean fields are shared between the receiver and
 * the view listeners so that switches changed from code do not send requests back to the
 * controller. onViewCreated must run before any broadcast arrives, because the receiver and the
 * helpers use the views it looks up.
 */
package com.braribex.asc.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braribex.asc.ConnectionStatus;
import com.braribex.asc.MainActivity;
import com.braribex.asc.R;
import com.braribex.asc.controller.ControllerService;

public class SettingsFragment extends Fragment {

    public static final String FRAGMENT_TAG = "fragment_settings";

    private EditText pinField;
    private Button disconnectButton;
    private TextView labelCar;
    private TextView labelVersion;
    private Switch showModeSwitch;
    private EditText frontAxis;
    private EditText rearAxis;
    /**
     * Set just before a programmatic revert of the show mode switch (an ignored request), so
     * the listener consumes the resulting event once instead of sending a new show mode request.
     */
    private boolean ignoreNextShowmodeSwitchEvent = false;
    private LinearLayout lnOption;
    private Switch optionSwitch1;
    private Switch optionSwitch2;
    private Switch optionSwitch3;

    public static final String PREF_PIN = "pin";
    private static final String DEFAULT_PIN = "1234";
    /**
     * Shared masking instance, applied to the PIN field whenever its text differs from
     * DEFAULT_PIN.
     */
    private PasswordTransformationMethod passwordTransformationMethod = PasswordTransformationMethod.getInstance();

    private ViewGroup connectControls;
    private ViewGroup disconnectControls;
    /**
     * The show mode state to revert to if the controller ignores a change request; it is set to
     * the opposite of the requested state just before each request is sent.
     */
    private boolean lastShowModeSwitchStatus = false ;
    /**
     * True while eventsReceiver updates the option switches from a controller status, so their
     * listeners do not send the same value back through ControllerService.setOption.
     */
    private boolean blockReactionOnOptionSwitches = false;
    /**
     * True while code, not the user, sets the show mode switch; the show mode listener then
     * returns at once, skipping validation, the dialog and any request.
     */
    private boolean  showModeProgrammaticChange = false;

    /**
     * Schedules one reconnect on the main thread after timeSeconds; for example, 3 gives a 3000 ms
     * delay. The PIN is read from preferences now, not when the delay ends. The attempt is skipped
     * if another connection attempt is already running by then.
     */
    private void autoconnectAfterDelay(final int timeSeconds) {
        final String existingPin = getPersistedPinCode(getActivity());
        labelCar.setText("Reconnecting in " + timeSeconds + " seconds ...");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!ControllerService.connectionAttemptOngoing) {
                    ControllerService.connect(getActivity(), existingPin, false);
                    labelCar.setText(R.string.connecting_ellipsis);
                }
            }
        },timeSeconds * 1000);
    }

    /**
     * Returns the screen to its disconnected layout: connect controls shown, disconnect controls
     * hidden and the options container removed. The three option switches become invisible, so
     * each reappears only when an option status broadcast for its slot arrives.
     */
    private void updateDisconnectedStatus(Context context) {
        connectControls.setVisibility(View.VISIBLE);
        disconnectControls.setVisibility(View.GONE);
        optionSwitch1.setVisibility(View.INVISIBLE);
        optionSwitch2.setVisibility(View.INVISIBLE);
        optionSwitch3.setVisibility(View.INVISIBLE);
        lnOption.setVisibility(View.GONE);
    }

    public static SettingsFragment newInstance() {
        Log.d("ASC", "SettingsFragment.newInstance()");
        return new SettingsFragment();
    }

    /**
     * Dispatches local broadcasts by action. Connection status changes read the shared
     * ConnectionStatus rather than the intent. Connection failures choose a label, and whether to
     * retry, from the reason extra. Show mode and option broadcasts update the switches, while the
     * guard fields stop those updates from being sent back.
     */
    private BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("connection_status_changed".equals(action)) {
                ConnectionStatus.Status status = ConnectionStatus.getStatus();
                Log.d("ASC", "SettingsFragment - ACTION_CONNECTION_STATUS_CHANGED -> " + status);
                switch (status) {
                    case CONNECTED:
                        onConnectionEtablished(context);
                        break;
                    case DISCONNECTED:
                        // A disconnect flagged with the error extra counts as unintended and
                        // schedules a reconnect; without the extra it is treated as a requested
                        // disconnect and no retry follows.
                        boolean unintended = intent.getBooleanExtra("extra_error", false);
                        if (unintended) {
                            onConnectionAborted(context);
                        } else {
                            onDisconnected(context);
                        }
                        // After any disconnect the show mode switch is re-enabled and shown as
                        // off, ready for the next connection.
                        showModeSwitch.setEnabled(true);
                        showModeProgrammaticChange = true;
                        showModeSwitch.setChecked(false);
                        showModeProgrammaticChange = false;
                        break;

                    default:
                        // Nothing to do.
                        break;
                }
            } else if ("action_connecting_failed".equals(action)) {
                String reason = intent.getStringExtra("extra_reason");
                // Only an invalid PIN, a failed Wi-Fi connection or an unknown reason schedules a
                // retry after 3 seconds. A disabled or wrong Wi-Fi network leaves the screen
                // disconnected until the user acts.
                if ("invalid_pin".equals(reason)) {
                    setCarNameAndVersion(getActivity().getString(R.string.invalid_pin), null);
                    updateDisconnectedStatus(getActivity());
                    autoconnectAfterDelay(3);
                }
                else if ("wifi_disabled".equals(reason)) {
                    setCarNameAndVersion(getActivity().getString(R.string.no_wifi), null);
                    updateDisconnectedStatus(getActivity());
                }
                else if ("wifi_wrong".equals(reason)) {
                    setCarNameAndVersion(getActivity().getString(R.string.wrong_wifi), null);
                    updateDisconnectedStatus(getActivity());
                }
                else if ("wifi_connecting".equals(reason)) {
                    setCarNameAndVersion(getActivity().getString(R.string.connection_failed), null);
                    updateDisconnectedStatus(getActivity());
                    autoconnectAfterDelay(3);
                }
                else {
                    // Unknown reasons get the generic failure label and reach the disconnected
                    // layout through onConnectingFailed.
                    setCarNameAndVersion(getActivity().getString(R.string.connection_failed), null);
                    onConnectingFailed();
                    autoconnectAfterDelay(3);
                }
            } else if ("action_showmode_status".equals(action)) {
                // The status extra sets the switch and decides whether the axis fields can be
                // edited: "disabled" greys out the switch and both fields, while "on" and "off"
                // enable them. Each setChecked is wrapped in showModeProgrammaticChange so the
                // listener does not send it back as a request.
                String status = intent.getStringExtra("extra_status");
                if ("on".equals(status)) {
                    showModeSwitch.setEnabled(true);
                    showModeProgrammaticChange = true;
                    showModeSwitch.setChecked(true);
                    showModeProgrammaticChange = false;
                    frontAxis.setEnabled(true);
                    rearAxis.setEnabled(true);
                    } else if ("off".equals(status)) {
                    showModeSwitch.setEnabled(true);
                    showModeProgrammaticChange = true;
                    showModeSwitch.setChecked(false);
                    showModeProgrammaticChange = false;
                    frontAxis.setEnabled(true);
                    rearAxis.setEnabled(true);
                } else if ("disabled".equals(status)) {
                    showModeSwitch.setEnabled(false);
                    showModeProgrammaticChange = true;
                    showModeSwitch.setChecked(false);
                    showModeProgrammaticChange = false;
                    frontAxis.setEnabled(false);
                    rearAxis.setEnabled(false);
                }
                // Axis values are applied only when the "extra_value_v" key is present; the rear
                // value then reads "extra_value_h" and falls back to 0 if that key is missing.
                // Setting the text also runs the field watchers, so a value outside 30 to 99 shows
                // in the warning colour.
                if (intent.getExtras().containsKey("extra_value_v")) {
                    int vValueFront = intent.getIntExtra("extra_value_v", 0);
                    int hValueRear = intent.getIntExtra("extra_value_h", 0);
                    frontAxis.setText(Integer.toString(vValueFront));
                    rearAxis.setText(Integer.toString(hValueRear));
                }
                // This check is independent of the status handled above, so the toast can appear
                // alongside any switch update.
                if (intent.getBooleanExtra("extra_new_value", false) == true){
                    Toast.makeText(getActivity(), "Show Mode not possible now", Toast.LENGTH_LONG).show();
                }
            }
            else if ("action_showmode_change_request_ignored".equals(action)) {
                Log.d("ASC", "ACTION_SHOWMODE_CHANGED_REQUEST_IGNORED, reverting to " + lastShowModeSwitchStatus);
                // The controller declined the last request, so the switch goes back to
                // lastShowModeSwitchStatus; the flag makes the listener swallow that setChecked
                // event rather than ask the controller again.
                ignoreNextShowmodeSwitchEvent = true;
                showModeSwitch.setChecked(lastShowModeSwitchStatus);
            } else if ("action_option_status".equals(action)) {
                Log.d("ASC", "ACTION_OPTION_STATUS");
                // The option label comes from "extra_new_value" and the slot from
                // "extra_profile_id", which is zero-based: slot 0 drives optionSwitch1, which
                // reports itself as option 1 in setOption.
                String option = intent.getStringExtra("extra_new_value");
                String status = intent.getStringExtra("extra_status");
                int slot = intent.getIntExtra("extra_profile_id", 0);
                String cmd = intent.getStringExtra("extra_command");
                // Held for the whole update, so none of the setChecked calls below reach
                // ControllerService.setOption.
                blockReactionOnOptionSwitches = true;
                if (cmd != null) {
                    // A rollback flips the switch for the given slot, undoing a user toggle the
                    // controller did not apply. Slots outside 0 to 2 change nothing.
                    if (cmd.equalsIgnoreCase("rollback"))
                    {
                        if (slot == 0){
                            optionSwitch1.setChecked(!optionSwitch1.isChecked());
                        }
                        if (slot == 1){
                            optionSwitch2.setChecked(!optionSwitch2.isChecked());
                        }
                        if (slot == 2){
                            optionSwitch3.setChecked(!optionSwitch3.isChecked());
                        }
                    }
                }
                else
                {
                    // Without a command, the broadcast describes one option. Its switch becomes
                    // visible with the given label; "disabled" turns it off and locks it, and any
                    // other status enables it, checked only for "on" (case ignored).
                    if (slot == 0){
                        optionSwitch1.setVisibility(View.VISIBLE);
                        optionSwitch1.setText(option);
                        if (status.equalsIgnoreCase("disabled")) {
                            optionSwitch1.setEnabled(false);
                            optionSwitch1.setChecked(false);
                        } else {
                            optionSwitch1.setEnabled(true);
                            optionSwitch1.setChecked(status.equalsIgnoreCase("on"));
                        }
                    }

                    if (slot == 1){
                        optionSwitch2.setVisibility(View.VISIBLE);
                        optionSwitch2.setText(option);
                        if (status.equalsIgnoreCase("disabled")) {
                            optionSwitch2.setEnabled(false);
                            optionSwitch2.setChecked(false);
                        } else {
                            optionSwitch2.setEnabled(true);
                            optionSwitch2.setChecked(status.equalsIgnoreCase("on"));
                        }
                    }

                    if (slot == 2){
                        optionSwitch3.setVisibility(View.VISIBLE);
                        optionSwitch3.setText(option);
                        if (status.equalsIgnoreCase("disabled")) {
                            optionSwitch3.setEnabled(false);
                            optionSwitch3.setChecked(false);
                        } else {
                            optionSwitch3.setEnabled(true);
                            optionSwitch3.setChecked(status.equalsIgnoreCase("on"));
                        }
                    }
                }
                blockReactionOnOptionSwitches = false;
            }
        }

        // Requested disconnect: the toast shows only while the fragment is attached to an
        // activity, then the label and layout are reset.
        private void onDisconnected(Context context) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.text_disconnected), Toast.LENGTH_SHORT).show();
            }
            setCarNameAndVersion(context.getString(R.string.not_connected), null);
            updateDisconnectedStatus(context);
        }

        // Unintended disconnect: shows a toast, resets to the disconnected layout and retries
        // after 3 seconds.
        private void onConnectionAborted(Context context) {
            Log.d("ASC", "OnConnectionAborted");
            Toast.makeText(context, R.string.connection_aborted, Toast.LENGTH_SHORT).show();
            setCarNameAndVersion(context.getString(R.string.not_connected), null);
            updateDisconnectedStatus(context);
            autoconnectAfterDelay(3);
        }
        private void onConnectingFailed() {
            updateDisconnectedStatus(getActivity());
        }

        // Besides swapping the controls, setupConnectedUi queries show mode and option status; the
        // replies come back to this same receiver.
        private void onConnectionEtablished(Context context) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getString(R.string.text_connection_etablished), Toast.LENGTH_SHORT).show();
            }
            setupConnectedUi();
            connectControls.setVisibility(View.GONE);
            disconnectControls.setVisibility(View.VISIBLE);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container is passed only for layout parameters; attaching the view is left to the
        // fragment framework.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pinField = view.findViewById(R.id.field_pin);
        // Masking is applied once for the initial text and then refreshed after every edit, so
        // typing the default PIN reveals it and any other value is masked.
        updatePinFieldPasswordTransformation();
        pinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePinFieldPasswordTransformation();
            }
        });
        showModeSwitch = view.findViewById(R.id.switch_showmode);
        frontAxis = view.findViewById(R.id.front_axis);
        rearAxis = view.findViewById(R.id.rear_axis);
        frontAxis.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that does not parse, including an empty field, leaves value at 0 and so
                // shows as invalid. For example, "45" turns white, while "25" or "abc" takes the
                // warning colour.
                int value = 0;
                try {
                    value = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                }
                if (ShowModeAxisValueValid(value) == true) {
                    frontAxis.setTextColor(Color.WHITE);
                } else {
                    frontAxis.setTextColor(Color.parseColor("#bf4d4d"));
                }            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        rearAxis.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int value = 0;
                try {
                    value = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                }
                if (ShowModeAxisValueValid(value) == true) {
                    rearAxis.setTextColor(Color.WHITE);
                } else {
                    rearAxis.setTextColor(Color.parseColor("#bf4d4d"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        frontAxis.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done drops focus and hides the soft keyboard; returning true consumes
                // the action so no further handling runs.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) ||actionId == EditorInfo.IME_ACTION_DONE ){
                    frontAxis.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(frontAxis.getWindowToken(),0);
                    return true;
                }
                return false;
            }
        });
        rearAxis.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) ||actionId == EditorInfo.IME_ACTION_DONE ){
                    rearAxis.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rearAxis.getWindowToken(),0);
                    return true;
                }
                return false;
            }
        });
        lnOption = view.findViewById(R.id.ln_option);
        optionSwitch1 = view.findViewById(R.id.switch_option1);
        // Each option switch sends its 1-based number and new state to the controller only when
        // the user flips it. Changes made while an option broadcast is applied are filtered out by
        // blockReactionOnOptionSwitches.
        optionSwitch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!blockReactionOnOptionSwitches) {
                    ControllerService.setOption(getActivity(), 1, isChecked);
                }
            }
        });
        optionSwitch2 = view.findViewById(R.id.switch_option2);
        optionSwitch2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!blockReactionOnOptionSwitches) {
                    ControllerService.setOption(getActivity(), 2, isChecked);
                }
            }
        });
        optionSwitch3 = view.findViewById(R.id.switch_option3);
        optionSwitch3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!blockReactionOnOptionSwitches) {
                    ControllerService.setOption(getActivity(), 3, isChecked);
                }
            }
        });
        TextView versionLabel = view.findViewById(R.id.app_version);
        PackageManager manager = getActivity().getPackageManager();
        PackageInfo info;
        // If the package cannot be found, the version label keeps its layout text.
        try {
            info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            versionLabel.setText("App version: " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // These lookups must finish before any broadcast is handled, since the receiver and
        // setCarNameAndVersion write to these views.
        labelCar = view.findViewById(R.id.labeL_car);
        labelVersion = view.findViewById(R.id.labeL_version);
        disconnectButton = view.findViewById(R.id.button_disconnect);
        connectControls = view.findViewById(R.id.connect_controls);
        disconnectControls = view.findViewById(R.id.disconnect_controls);

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ControllerService.disconnect(getActivity());
            }
        });
        // Programmatic changes are ignored. For user changes, both axis fields lose focus. Turning
        // on requires both axis values to lie in 30 to 99; otherwise a toast shows and the switch
        // is put back. A pending ignoreNextShowmodeSwitchEvent is consumed without a request.
        // Turning on asks for confirmation before sending; turning off sends at once with both
        // axis values left at 0.
        CompoundButton.OnCheckedChangeListener showModeCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                if (!showModeProgrammaticChange) {
                    frontAxis.clearFocus();
                    rearAxis.clearFocus();
                    int frontAxisValue = 0;
                    int rearAxisValue = 0;
                    if (isChecked) {
                        //validate axis values
                        int value = 0;

                        try {
                            value = Integer.parseInt(frontAxis.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        if (ShowModeAxisValueValid(value) == true) {
                            frontAxisValue = value;
                        } else {
                            Toast.makeText(getActivity(), "Invalid front axis value", Toast.LENGTH_LONG).show();
                            // The revert goes through a new thread that posts to the UI thread, so
                            // the uncheck runs as a later main-thread task after this callback has
                            // returned, not inside it. showModeProgrammaticChange keeps that
                            // uncheck from reaching this listener.
                            new Thread(new Runnable() {
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            showModeProgrammaticChange = true;
                                            showModeSwitch.setChecked(false);
                                            showModeProgrammaticChange = false;
                                        }
                                    }
                                    );
                                }
                            }).start();
                            return;
                        }
                        value = 0;
                        try {
                            value = Integer.parseInt(rearAxis.getText().toString());
                        } catch (NumberFormatException e) {
                        }
                        if (ShowModeAxisValueValid(value) == true) {
                            rearAxisValue = value;
                        } else {
                            Toast.makeText(getActivity(), "Invalid rear axis value", Toast.LENGTH_LONG).show();
                            new Thread(new Runnable() {
                                public void run() {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            showModeProgrammaticChange = true;
                                            showModeSwitch.setChecked(false);
                                            showModeProgrammaticChange = false;
                                        }
                                    }
                                    );
                                }
                            }).start();
                            return;
                        }
                    }
                    // Final copies are needed because the dialog's OK listener runs later and
                    // captures them.
                    final int finalfrontAxisValue = frontAxisValue;
                    final int finalrearAxisValue = rearAxisValue;
                    if (ignoreNextShowmodeSwitchEvent) {
                        Log.d("ASC", "CheckedEvent ignored");
                        ignoreNextShowmodeSwitchEvent = false;
                    }
                    else {
                        if (isChecked) {
                            AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
                            build.setTitle(R.string.showmode_on_warning_title);
                            build.setMessage(R.string.showmode_on_warning);
                            build.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel puts the switch back to off; showModeProgrammaticChange
                                    // keeps that from sending a request.
                                    showModeProgrammaticChange = true;
                                    showModeSwitch.setChecked(false);
                                    showModeProgrammaticChange = false;
                                }
                            });
                            // Back or a tap outside the dialog cancels it like the Cancel button.
                            build.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showModeProgrammaticChange = true;
                                    showModeSwitch.setChecked(false);
                                    showModeProgrammaticChange = false;
                                }
                            });
                            build.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // isChecked is true here, so the state to revert to if the
                                    // controller declines is off.
                                    lastShowModeSwitchStatus = !isChecked;
                                    ControllerService.setShowmode(getActivity(), true, finalfrontAxisValue, finalrearAxisValue);
                                }
                            });
                            build.show();
                        } else {
                            // Turning off records on as the revert state and sends axis values of
                            // 0, since validation only runs when turning on.
                            lastShowModeSwitchStatus = !isChecked;
                            ControllerService.setShowmode(getActivity(), isChecked, finalfrontAxisValue, finalrearAxisValue);
                        }
                    }
                }
            }
        };
        showModeSwitch.setOnCheckedChangeListener(showModeCheckedChangeListener);
        // The PIN is taken as typed, untrimmed, and is saved even if no connection attempt starts.
        view.findViewById(R.id.button_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pin = pinField.getText().toString();
                onConnectPressed(pin);
            }
        });
        view.findViewById(R.id.change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChangePasswordClicked();
            }
        });
        // The field starts with the stored PIN, or DEFAULT_PIN when none is stored; the watcher
        // then leaves the default unmasked.
        String pin = getPersistedPinCode(getActivity());
        pinField.setText(pin);
        view.findViewById(R.id.about_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).onAboutClicked();
            }
        });
        view.findViewById(R.id.button_change_misalignment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).onMisalignmentClicked();
            }
        });
        // When the view is created while already connected, the labels are filled from
        // ControllerService and fresh status queries are sent.
        if (ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED) {
            setupConnectedUi();
        }
    }

    /**
     * The receiver is registered for the actions handled while visible. Broadcasts sent while
     * paused are not received, so a disconnected state is reapplied here, and the label explains a
     * disabled or wrong Wi-Fi network.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("connection_status_changed");
        filter.addAction("action_connecting_failed");
        filter.addAction("action_connection_successful");
        filter.addAction("action_showmode_status");
        filter.addAction("action_showmode_change_request_ignored");
        filter.addAction("action_option_status");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventsReceiver, filter);
        if (ConnectionStatus.getStatus() == ConnectionStatus.Status.DISCONNECTED) {
            updateDisconnectedStatus(getActivity());
            if (! ControllerService.wifiEnabled(getActivity())) {
                setCarNameAndVersion(getActivity().getString(R.string.no_wifi), null);
            } else if (! ControllerService.validWiFi(getActivity())) {
                setCarNameAndVersion(getActivity().getString(R.string.wrong_wifi), null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume, so the receiver does not update views while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventsReceiver);
    }

    /**
     * The PIN is saved before connecting, so it persists even when a connection attempt is already
     * running and this press is ignored. This path passes true to connect, whereas the delayed
     * reconnect passes false. The DHCP info is only logged.
     */
    private void onConnectPressed(String pin) {
        ControllerService.persistPinCode(getActivity(), pin);
        WifiManager mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpinfo = mWifiManager.getDhcpInfo();
        Log.d("ASC", "DHCP: " + dhcpinfo.toString());
        if (! ControllerService.connectionAttemptOngoing) {
            ControllerService.connect(getActivity(), pin, true);
            labelCar.setText(R.string.connecting_ellipsis);
        } else {
            Log.d("ASC", "Already connecting");
        }
    }

    /**
     * Reads the PIN stored under PREF_PIN in the default shared preferences, returning DEFAULT_PIN
     * when nothing is stored.
     */
    public static String getPersistedPinCode(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(PREF_PIN, DEFAULT_PIN);
    }

    /**
     * A null or empty version hides the version label entirely instead of showing a blank line.
     */
    private void setCarNameAndVersion(String carName, String version) {
        labelCar.setText(carName);
        if (version == null || version.length() == 0) {
            labelVersion.setVisibility(View.GONE);
        } else {
            labelVersion.setVisibility(View.VISIBLE);
            labelVersion.setText(version);
        }
    }


    /**
     * Shows the options container, labels the car name and firmware from ControllerService, and
     * asks for the current show mode and option states. The answers arrive later as broadcasts
     * handled by eventsReceiver.
     */
    private void setupConnectedUi() {
        lnOption.setVisibility(View.VISIBLE);
        setCarNameAndVersion(ControllerService.getConnectedCar(getActivity()),
                ControllerService.getConnectedFirmware(getActivity()));
        ControllerService.queryShowmodeStatus(getActivity());
        ControllerService.queryOptionsStatus(getActivity());
    }

    /**
     * Inputs are trimmed before any check, so surrounding spaces do not count toward the PIN
     * length. Cancel only dismisses the dialog.
     */
    private void onChangePasswordClicked() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_changepassword, null);
        final EditText oldPin = view.findViewById(R.id.old_pin);
        final EditText newPin = view.findViewById(R.id.new_pin);
        final EditText newPinConfirm = view.findViewById(R.id.new_pin_confirm);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                performPasswordChange(oldPin.getText().toString().trim(),
                        newPin.getText().toString().trim(), newPinConfirm.getText().toString().trim());
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }


    /**
     * A new PIN must be exactly four characters and match its confirmation; for example, "12345"
     * fails the length check before anything else. The old PIN is checked against the stored PIN,
     * not against the controller. Only on a match is the change sent to the controller and then
     * stored locally, after which the connect field shows the new PIN.
     */
    private void performPasswordChange(final String oldPin, final String newPin, final String newPinConfirm) {
        if (newPin == null || newPin.length() != 4) {
            Toast.makeText(getActivity(), R.string.text_pin_too_short, Toast.LENGTH_SHORT).show();
        } else if (! newPin.equals(newPinConfirm)) {
            Toast.makeText(getActivity(), R.string.text_pin_dont_match, Toast.LENGTH_SHORT).show();
        } else {
            new AsyncTask<Void, Void, String>() {
                private static final String RESULT_OK = "ok";
                private static final String RESULT_OLD_PIN_INCORRECT = "incorrect_pin";
                private static final String RESULT_ERROR = "error";

                @Override
                protected String doInBackground(Void... params) {
                    Log.d("ASC", "Changing password");
                    String currentPass = getPersistedPinCode(getActivity());
                    boolean oldPassIsCorrect = currentPass != null && currentPass.equals(oldPin);
                    if (oldPassIsCorrect) {
                        ControllerService.changePassword(getActivity(), newPin);
                        ControllerService.persistPinCode(getActivity(), newPin);
                        return RESULT_OK;
                    } else {
                        Log.d("ASC", "Old pass incorrect");
                        return RESULT_OLD_PIN_INCORRECT;
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    // Results other than these two produce no message.
                    if (RESULT_OLD_PIN_INCORRECT.equals(result)) {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.error)
                                .setMessage(R.string.the_old_pin_was_not_correct)
                                .setPositiveButton(R.string.ok, null).show();
                    } else if (RESULT_OK.equals(result)) {
                        pinField.setText(newPin);
                        Toast.makeText(getActivity(), R.string.pin_changed_successfully, Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        }
    }

    /**
     * The default PIN is shown in clear text and any other value is masked. The cursor is then
     * placed at the end of the text, so typing continues after the last character.
     */
    private void updatePinFieldPasswordTransformation() {
        if (DEFAULT_PIN.equals(pinField.getText().toString())) {
            pinField.setTransformationMethod(null);
        } else {
            pinField.setTransformationMethod(passwordTransformationMethod);
        }
        pinField.setSelection(pinField.getText().length());
    }
    /**
     * Accepts axis values from 30 to 99 inclusive: 29 and 100 fail, and 0, which callers use for
     * unparsable text, always fails.
     */
    boolean ShowModeAxisValueValid(int number){
        return (number >= 30 && number <= 99);
    }
}
