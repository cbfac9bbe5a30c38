/*
 * Lets the user edit a front and a rear misalignment value with two number pickers and save them
 * to the controller through ControllerService. If ConnectionStatus reports CONNECTED when the view
 * is built, it requests the stored status. An action_save_misalignment_status local broadcast then
 * fills the pickers. Saving goes through only when the connected firmware version parses to 3.5 or
 * higher; otherwise a centred toast is shown. The receiver is registered only between onResume and
 * onPause, so broadcasts sent while paused are not seen.
 */
package com.braribex.asc.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braribex.asc.ConnectionStatus;
import com.braribex.asc.MainActivity;
import com.braribex.asc.R;
import com.braribex.asc.controller.ControllerService;
import com.shawnlin.numberpicker.NumberPicker;

public class MisalignmentFragment extends Fragment {

    public static final String FRAGMENT_TAG = "fragment_misalignment";

    private NumberPicker frontPicker;
    private NumberPicker rearPicker;

    private LinearLayout lnSave;

    private BroadcastReceiver eventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter also admits the connection actions, but only this action is handled and
            // the others are ignored. Missing extras fall back to 0.
            if ("action_save_misalignment_status".equals(intent.getAction())) {
                int front = intent.getIntExtra("extra_value_v_misalignment", 0);
                int rear = intent.getIntExtra("extra_value_h_misalignment", 0);

                // The pickers are bound in onViewCreated, which runs before onResume registers
                // this receiver.
                frontPicker.setValue(front);
                rearPicker.setValue(rear);

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("connection_status_changed");
        intentFilter.addAction("action_connecting_failed");
        intentFilter.addAction("action_connection_successful");
        intentFilter.addAction("action_save_misalignment_status");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventsReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventsReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_misalignment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        frontPicker = view.findViewById(R.id.front_picker);
        rearPicker = view.findViewById(R.id.rear_picker);
        lnSave = view.findViewById(R.id.button_save);

        view.findViewById(R.id.tv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onMisalignmentClosed();
            }
        });
        lnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fw = ControllerService.getConnectedFirmware(getActivity());
                // Saving and closing happen together only when the check passes. A failed check
                // keeps the screen open with the picker values untouched.
                if (convertToDouble(fw) >= 3.5) {
                    ControllerService.saveMisalignment(getActivity(), frontPicker.getValue(), rearPicker.getValue());
                    ((MainActivity) getActivity()).onMisalignmentClosed();
                }else{
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.level_description_no_fw), Toast.LENGTH_LONG);

                    // The standard message view is looked up only to centre the text. The null
                    // check skips the centring when the toast view has no such child.
                    final TextView message = toast.getView().findViewById(android.R.id.message);
                    if(message != null) {
                        message.setGravity(Gravity.CENTER);
                    }

                    toast.show();
                }
            }
        });

        // The status request is made only when already connected at view creation; otherwise the
        // pickers keep their layout values.
        if (ConnectionStatus.getStatus() == ConnectionStatus.Status.CONNECTED) {
            setupConnectedUi();
        }
    }

    private void setupConnectedUi() {
        ControllerService.querySaveMisalignmentStatus(getActivity());
    }

    /**
     * Takes the text before the first comma, removes "FW:", then drops every character other than
     * digits and dots: "FW:3.6,HW:2" gives 3.6. A null firmware, an empty remainder or a value
     * with two dots such as "3.5.1" throws, is caught, and yields 0.0, which fails the 3.5 check.
     */
    private Double convertToDouble(String firmware) {
        try {
            return Double.valueOf(firmware.split(",")[0].replace("FW:", "").replaceAll("[^\\d.]",""));

        }catch (NumberFormatException | NullPointerException nfe) {
            return 0.0;
        }
    }
}
