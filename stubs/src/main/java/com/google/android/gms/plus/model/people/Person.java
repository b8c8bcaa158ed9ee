// Stand-in for the Google+ Person model in Google Play services (not available here).
package com.google.android.gms.plus.model.people;

public interface Person {
    AgeRange getAgeRange();

    int getGender();

    interface AgeRange {
        int getMin();

        int getMax();
    }
}
