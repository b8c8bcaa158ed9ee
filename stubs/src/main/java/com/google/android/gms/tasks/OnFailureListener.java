// Stand-in for Google Play services tasks (not available here): hears why a task failed.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
