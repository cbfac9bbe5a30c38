/*
 * A serializable record for one profile: its id, a front and rear value, min and max bounds for
 * each, a display name and a status. The constructor sets all but the name and status, so status
 * starts as PROFILE_ENABLED and the name as null; no setter checks a value against its bounds.
 */
package com.braribex.asc;

import java.io.Serializable;

public class UserProfile implements Serializable {
    /**
     * Explicit version for Java serialization; changing it makes objects serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Values for status; setStatus accepts any int, not only these three.
     */
    public final static int PROFILE_HIDDEN = 0;
    public final static int PROFILE_ENABLED = 1;
    public final static int PROFILE_DISABLED = 2;

    /**
     * No setter exists for id, so a profile keeps the id it was built with.
     */
    private int id;
    private int frontValue = 0;
    private int rearValue = 0;

    private int maxFrontValue = 0;
    private int minFrontValue = 0;
    private int maxRearValue = 0;
    private int minRearValue = 0;

    private String name;
    private int status = PROFILE_ENABLED;

    /**
     * Arguments give max before min for each axis, e.g. (i, 0, 0, 127, -128, 127, -128) as
     * UserProfiles builds them.
     */
    public UserProfile(int id, int frontValue, int rearValue,
                       int maxFrontValue, int minFrontValue,
                       int maxRearValue, int minRearValue) {
        this.id = id;
        this.frontValue = frontValue;
        this.rearValue = rearValue;
        this.maxFrontValue = maxFrontValue;
        this.minFrontValue = minFrontValue;
        this.maxRearValue = maxRearValue;
        this.minRearValue = minRearValue;
    }

    public int getMaxFrontValue() {
        return maxFrontValue;
    }

    public void setMaxFrontValue(int maxFrontValue) {
        this.maxFrontValue = maxFrontValue;
    }

    public int getMinFrontValue() {
        return minFrontValue;
    }

    public void setMinFrontValue(int minFrontValue) {
        this.minFrontValue = minFrontValue;
    }

    public int getMaxRearValue() {
        return maxRearValue;
    }

    public void setMaxRearValue(int maxRearValue) {
        this.maxRearValue = maxRearValue;
    }

    public int getMinRearValue() {
        return minRearValue;
    }

    public void setMinRearValue(int minRearValue) {
        this.minRearValue = minRearValue;
    }

    public int getId() {
        return id;
    }

    public int getFrontValue() {
        return frontValue;
    }

    public int getRearValue() {
        return rearValue;
    }

    public void setFrontValue(int frontValue) {
        this.frontValue = frontValue;
    }

    public void setRearValue(int rearValue) {
        this.rearValue = rearValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int value) {
        this.status = value;
    }

    public int getStatus() {
        return status;
    }

}
