package com.syvitra.sdp.common.report;

import java.util.Comparator;

/**
 * Comparator used to sort the Entries in map
 * 
 *
 */
public class OrderComparator implements Comparator<Integer> {

    /**
     * Method used to compare the entires
     * 
     * @param o1
     * @param o2
     * @return the difference of the values, or 1 when they are equal
     */
    @Override
    public int compare(Integer o1, Integer o2) {
        // Equal values return 1 rather than 0, so in a sorted map duplicate keys are kept as
        // separate entries and lookups by key never match. Subtraction can overflow for values far
        // apart.
        if (o1 - o2 != 0) {
            return o1 - o2;
        } else {
            return 1;
        }
    }

}
