/*
 * Shows the usage warning and, when its accept button is clicked, announces this through an
 * in-process LocalBroadcastManager broadcast instead of calling the activity directly. Whatever
 * registered for ACTION_USER_HAS_READ_USAGE_WARNING with the same manager reacts to it; the
 * fragment itself does nothing more.
 */
package com.braribex.asc.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braribex.asc.R;

/**
 * Covers the pages with the usage warning until the user accepts it; MainActivity then removes it.
 */
public class UsageWarningFragment extends Fragment {

    /**
     * Action of the broadcast sent on accept; a receiver must register for exactly this string to
     * be told.
     */
    public static final String ACTION_USER_HAS_READ_USAGE_WARNING = "action_user_has_read_usage_warning";

    public static UsageWarningFragment newInstance() {
        return new UsageWarningFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the view to container itself.
        return inflater.inflate(R.layout.fragment_usagewarning, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.button_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ACTION_USER_HAS_READ_USAGE_WARNING);
                // The intent carries only the action, so a receiver learns that the warning was
                // accepted and nothing else.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
    }
}
