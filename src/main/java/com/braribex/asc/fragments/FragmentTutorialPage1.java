/*
 * Shows one tutorial car picture and swaps it for a front or rear variant on request. On creation
 * the page stores itself in a static field so other code can reach it through getInstance and call
 * setMode. onDestroy clears that field only if it still points at this page, so a newer instance
 * that registered in between keeps its entry.
 */
package com.braribex.asc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.braribex.asc.R;

public class FragmentTutorialPage1 extends Fragment {

    private static FragmentTutorialPage1 sInstance;

    public static FragmentTutorialPage1 getInstance() {
        return sInstance;
    }

    ImageView imgCar;
    String mode = "";

    public FragmentTutorialPage1() {
    }

    /**
     * updateCar uses imgCar, so this must be called only after onViewCreated has bound the image
     * view.
     */
    public void setMode(String mode) {
        this.mode = mode;
        updateCar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sInstance == this) sInstance = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imgCar = view.findViewById(R.id.img_car);

        // Re-applies the stored mode, so a recreated view shows the last chosen variant rather
        // than the default.
        updateCar();
    }

    private void updateCar() {
        // The match is exact and case-sensitive: "front" and "rear" pick their pictures, and
        // anything else, including the initial empty mode, shows the plain car1 picture.
        if (mode.equals("front")) {
            imgCar.setImageResource(R.drawable.car1_front);
        } else if (mode.equals("rear")) {
            imgCar.setImageResource(R.drawable.car1_rear);
        } else {
            imgCar.setImageResource(R.drawable.car1);
        }
    }
}
