package com.torrobex.sdk;

/**
 * Told when the publisher's activity resumes or pauses.
 */
public interface ActivityStatusListener {
    void onActivityResume();

    void onActivityPause();
}
