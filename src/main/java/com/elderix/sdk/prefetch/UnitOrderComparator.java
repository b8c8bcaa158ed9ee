/*
 * Orders DisplayState entries by ascending expiryTime. Ties put the higher priority first:
 * priorities 5 and 2 for obj1 and obj2 give 2 - 5 = -3, so obj1 comes first.
 */
package com.elderix.sdk.prefetch;

import com.elderix.sdk.model.DisplayState;

import java.util.Comparator;

public final class UnitOrderComparator implements Comparator {

    public final int compare(Object obj1, Object obj2) {
        final DisplayState unitState1 = (DisplayState)obj1;
        final DisplayState unitState2 = (DisplayState)obj2;
        if (unitState1.expiryTime > unitState2.expiryTime) {
            return 1;
        } else if (unitState1.expiryTime < unitState2.expiryTime) {
            return -1;
        } else {
            return unitState2.priority - unitState1.priority;
        }
    }
}
