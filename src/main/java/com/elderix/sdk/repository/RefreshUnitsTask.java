/*
 * Asks each script provider that has not yet requested its ad units to do so. The pending callback
 * is completed here only on failure (false) or when there are no providers (true); otherwise the
 * providers complete it.
 */
package com.elderix.sdk.repository;

import com.elderix.sdk.util.ErrorReporter;

public final class RefreshUnitsTask implements Runnable {

    final AdRepository repository;

    public RefreshUnitsTask(AdRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void run() {
        boolean failed = false;
        try {
            for(int i = 0; i < repository.units.size(); i++) {
                if (!repository.units.valueAt(i).adUnitsRequested) {
                    repository.units.valueAt(i).requestAdUnits();
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report(repository.eventDispatcher, t);
            failed = true;
        } finally {
            if (failed) {
                repository.notifyListener(false);
            } else if (repository.units.size() == 0) {
                repository.notifyListener(true);
            }
        }
    }
}
