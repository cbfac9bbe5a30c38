/*
 * Keeps one process-wide table of UserProfile objects keyed by integer id, plus a flag telling
 * callers whether that table holds valid data; clear() empties the table and drops the flag, and
 * markValid() sets the flag again.
 */
package com.braribex.asc;

import android.util.SparseArray;

/**
 * Singleton class that is used to abstract the SparseArray<UserProfile> away from the other clients.
 */
public class CarProfiles {

    private static final CarProfiles INSTANCE = new CarProfiles();
    private SparseArray<UserProfile> profiles = new SparseArray<UserProfile>();
    private boolean containsValidData = false;

    private CarProfiles() {
    }

    public int count() {
        return profiles.size();
    }

    public static CarProfiles getInstance() {
        return INSTANCE;
    }

    public void setProfileAtId(int id, UserProfile profile) {
        profiles.put(id, profile);
    }

    public UserProfile getProfileByIndex(int index) {
        // Index runs from 0 to count()-1 over the keys in ascending order, so index 0 gives the
        // profile with the lowest id, which need not be id 0.
        return profiles.get(profiles.keyAt(index));
    }

    public UserProfile getProfileById(int id) {
        return profiles.get(id);
    }

    public void clear() {
        profiles.clear();
        containsValidData = false;
    }

    public void markValid() {
        containsValidData = true;
    }

    public boolean containsValidData() {
        return containsValidData;
    }
}
