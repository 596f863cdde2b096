package com.sydalin.vhs.camcorder.utils;

import com.sydalin.vhs.camcorder.camera.RDFiltersType;

import java.util.ArrayList;
import java.util.Arrays;

public class RDFiltersUtil {

    /**
     * All filter types in declaration order, so a filter id is also its index.
     */
    public static ArrayList<RDFiltersType> getFiltersTypes() {
        return new ArrayList<>(Arrays.asList(RDFiltersType.values()));
    }
}
