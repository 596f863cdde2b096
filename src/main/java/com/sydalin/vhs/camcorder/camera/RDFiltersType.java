/*
 * Lists the filter modes, each with a display name and an int code running 0 to 6 in declaration
 * order.
 */
package com.sydalin.vhs.camcorder.camera;

public enum RDFiltersType {
    NO_FILTERS("No_filters", 0),
    GL_INTERFERENCE_FILTER("InterferenceFilter", 1),
    GL_CHROMATIC_ABERRATION_FILTER("ChromaticAberrationFilter", 2),
    GL_BLACK_WHITE_FILTER("BlackWhiteFilter", 3),
    GL_CHROMATIC_FILTER("ChromaticFilter", 4),
    GL_DISTORTION_FILTER("DistortionFilter", 5),
    GL_TRACKING_FILTER("TrackingFilter", 6);

    private String stringValue;
    private int intValue;

    RDFiltersType(String toString, int value) {
        stringValue = toString;
        intValue = value;
    }

    public int getIntValue() {
        return intValue;
    }

    @Override
    public String toString() {
        // Returns the paired name, not the constant name, so GL_TRACKING_FILTER prints as
        // TrackingFilter.
        return stringValue;
    }
}
