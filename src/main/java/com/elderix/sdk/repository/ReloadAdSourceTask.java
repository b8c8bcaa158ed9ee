/*
 * Rebuilds the script providers from the current ad source, reading the cached file when none is
 * in memory, and swaps them into the repository. New providers are created and started before the
 * old set is destroyed. Every unit still being resolved is released and unlocked before the swap.
 */
package com.elderix.sdk.repository;

import android.util.SparseArray;

import com.elderix.script.engine.ScriptEngine;
import com.elderix.sdk.config2.AdSourceConfig;
import com.elderix.sdk.config2.Provider;
import com.elderix.sdk.util.ErrorReporter;

import org.json.JSONObject;

public final class ReloadAdSourceTask implements Runnable {

    final AdRepository repository;

    public ReloadAdSourceTask(AdRepository repository) {
        this.repository = repository;
    }

    @Override
    public final void run() {
        boolean failed = false;
        try {
            /* Reload ad source from disk */
            if (repository.adSource == null) {
                JSONObject jsonString = repository.storage.readJson(".ad_source");
                if (jsonString != null) {
                    repository.adSource = AdSourceConfig.fromJson(jsonString);
                }
            }

            /* Update Script providers */
            SparseArray<ScriptProvider> newUnits = new SparseArray<>();
            // The new set is filled completely before the swap, so the repository keeps using the
            // old providers until then.
            if (repository.adSource != null) {
                repository.sdkConfig.setAppId(repository.adSource.app);
                for (int i = 0; i < repository.adSource.providers.size(); ++i) {
                    Provider provider = repository.adSource.providers.valueAt(i);
                    ScriptProvider scriptProvider = new ScriptProvider(
                            repository,
                            repository.adSource.app,
                            repository.adSource.inventories,
                            provider,
                            repository.adSource.units.get(provider.providerId));
                    newUnits.put(provider.providerId, scriptProvider);
                }
            }

            // Shared script globals are cleared before any new provider starts.
            ScriptEngine.globalVars.getAll().clear();
            for (int i = 0; i < newUnits.size(); ++i) {
                newUnits.valueAt(i).start();
            }


            /* Release resolving units */
            synchronized (repository.lockedUnits) {
                // Each locked unit is released and the map emptied, so replies to earlier
                // dispatches find no key and their timeouts do nothing.
                for (AdRepository.UnitHandle handle : repository.lockedUnits.values()) {
                    handle.release();
                }
                repository.lockedUnits.clear();
            }

            /* Swap script providers */
            SparseArray<ScriptProvider> old = repository.units;
            // The old providers are destroyed only after the new set is in place.
            repository.units = newUnits;
            for (int i = 0; i < old.size(); ++i) {
                old.valueAt(i).destroy();
            }
        } catch (Throwable t) {
            ErrorReporter.report(repository.eventDispatcher, t);
            failed = true;
        } finally {
            // As with a load, a successful reload with providers leaves the callback to their
            // READY messages.
            if (failed) {
                repository.notifyListener(false);
            } else if (repository.units.size() == 0) {
                repository.notifyListener(true);
            }
        }
    }
}
