/*
 * Inflates the about layout, fills in the build's version name and hands a click on the close
 * button to the hosting MainActivity, which decides what closing does.
 */
package com.braribex.asc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.braribex.asc.BuildConfig;
import com.braribex.asc.MainActivity;
import com.braribex.asc.R;

/**
 * Shows the app's name and version over the pages; MainActivity adds it and removes it again.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; attaching it here as well would add it twice.
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.about_version)).setText("Version " + BuildConfig.VERSION_NAME);
        // The click goes to onAboutClosed on the host activity, so the cast requires this fragment
        // to be hosted by MainActivity.
        view.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onAboutClosed();
            }
        });
    }
}
