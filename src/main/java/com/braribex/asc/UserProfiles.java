/*
 * Holds a single enum-backed instance whose profiles are keyed by id, starting as four defaults
 * (ids 0 to 3) and refilled with them on clear, plus a validity flag. Profile names are also
 * written to and read from the default shared preferences, one key per profile id.
 */
package com.braribex.asc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

/**
 * A singleton that holds all user profiles, along with the locally stored profile names.
 */
public enum UserProfiles {

    INSTANCE;

    private static final String PREF_PROFILENAME_PREFIX = "profile_name_";

    private SparseArray<UserProfile> profiles;
    private boolean containsValidData = false;

    private UserProfiles() {
        profiles = new SparseArray<UserProfile>();
        generateEmptyProfiles();
    }

    private void generateEmptyProfiles() {
        UserProfile user;
        for (int i = 0; i < 4; i++) {
            // Each default has values 0, max 127 and min -128 for both front and rear.
            user = new UserProfile(i, 0, 0, 127, -128, 127, -128);
            setProfileAtId(i, user);
        }
    }

    public UserProfile getProfileById(int id) {
        return profiles.get(id);
    }

    public UserProfile getProfileByIndex(int index) {
        return profiles.get(profiles.keyAt(index));
    }

    public int count() {
        return profiles.size();
    }

    public void setProfileAtId(int id, UserProfile profile) {
        profiles.put(id, profile);
    }

    public void markValid() {
        containsValidData = true;
    }

    public boolean containsValidData() {
        return containsValidData;
    }

    public void clear() {
        profiles.clear();
        generateEmptyProfiles();
        containsValidData = false;
    }

    /**
     * Updates the in-memory name only when the profile exists, but writes the preference in every
     * case; commit() writes synchronously.
     */
    public void setLocalNameForProfile(Context context, int profile, String value) {
        UserProfile profileById = profiles.get(profile);
        if (profileById != null) {
            profileById.setName(value);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(PREF_PROFILENAME_PREFIX + profile, value).commit();
    }

    public String getLocalNameForProfile(Context context, int profile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads only the stored preference, not the in-memory profile; profile 2 uses key
        // profile_name_2, and with no stored name the _no_name_ string resource is returned.
        return prefs.getString(PREF_PROFILENAME_PREFIX + profile, context.getString(R.string._no_name_));
    }

}
