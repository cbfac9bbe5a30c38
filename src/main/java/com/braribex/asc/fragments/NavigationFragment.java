/*
 * Shows three navigation buttons, reports each tap as a local broadcast, and highlights the icon
 * of the current page. Taps only send broadcasts. The highlight changes when an
 * action_viewpager_page_selected broadcast arrives with index 0, 1 or 2. The selected index is
 * kept in the saved instance state and re-applied when the view is rebuilt.
 */
package com.braribex.asc.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.braribex.asc.R;

public class NavigationFragment extends Fragment implements View.OnClickListener {

    /* Actions */
    public static final String ACTION_ASC_CLICKED = "navigation_asc_clicked";
    public static final String ACTION_PERSONAL_CLICKED = "navigation_personal_clicked";
    public static final String ACTION_SETTINGS_CLICKED = "navigation_settings_clicked";

    private static final String INST_SELECTEDITEM = "selected_item";

    /**
     * Index of the highlighted icon: 0 for main, 1 for profiles, 2 for settings. It stays 0 until
     * a valid index is applied, and it is the value onSaveInstanceState stores.
     */
    private int selectedItemIndex = 0;

    private ImageView main;
    private ImageView profiles;
    private ImageView settings;

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_viewpager_page_selected".equals(intent.getAction())) {
                // A missing extra gives -1, which matches no case, so the highlight stays as it
                // is.
                int index = intent.getIntExtra("extra_index", -1);
                setSelectedItemByIndex(index);
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.button_asc).setOnClickListener(this);
        view.findViewById(R.id.button_personal).setOnClickListener(this);
        view.findViewById(R.id.button_settings).setOnClickListener(this);

        main = view.findViewById(R.id.imageview_main);
        profiles = view.findViewById(R.id.imageview_profiles);
        settings = view.findViewById(R.id.imageview_settings);

        // The restore runs after the three image views are found, because setSelectedItemByIndex
        // sets their images. On a first start the layout's own images stay and the index remains
        // 0.
        if(savedInstanceState != null) {
            setSelectedItemByIndex(savedInstanceState.getInt(INST_SELECTEDITEM));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only page-selected broadcasts are received; the receiver is removed again in onStop.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, new IntentFilter("action_viewpager_page_selected"));
    }

    @Override
    public void onSaveInstanceState(@Nullable Bundle outState) {
        super.onSaveInstanceState(outState);

        if (outState == null) {
            outState = new Bundle();
        }
        // The stored value is read back in onViewCreated under INST_SELECTEDITEM.
        outState.putInt(INST_SELECTEDITEM, selectedItemIndex);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
    }

    @Override
    public void onClick(View v) {

        Intent intent = null;
        // Taps from any other view leave intent null, and nothing is sent.
        switch (v.getId()) {
            case R.id.button_asc:
                intent = new Intent(ACTION_ASC_CLICKED);
                break;

            case R.id.button_personal:
                intent = new Intent(ACTION_PERSONAL_CLICKED);
                break;

            case R.id.button_settings:
                intent = new Intent(ACTION_SETTINGS_CLICKED);
                break;
        }

        if (intent != null) {
            // Sent through LocalBroadcastManager, so only receivers registered with it in this app
            // get the action.
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    }

    private void setSelectedItemByIndex(int index) {
        // Exactly one icon gets its foreground image and the other two get their background image.
        // The index is stored only inside a matched case, so any value outside 0 to 2 changes
        // neither the images nor selectedItemIndex.
        switch (index) {
            case 0:
                main.setImageResource(R.drawable.main_foreground);
                profiles.setImageResource(R.drawable.profiles_background);
                settings.setImageResource(R.drawable.settings_background);

                selectedItemIndex = index;
                break;
            case 1:
                main.setImageResource(R.drawable.main_background);
                profiles.setImageResource(R.drawable.profiles_foreground);
                settings.setImageResource(R.drawable.settings_background);

                selectedItemIndex = index;
                break;
            case 2:
                main.setImageResource(R.drawable.main_background);
                profiles.setImageResource(R.drawable.profiles_background);
                settings.setImageResource(R.drawable.settings_foreground);

                selectedItemIndex = index;
                break;
        }

    }
}
