/*
 * Handler bound to a given looper that ignores every message; only posted Runnables do work,
 * because a Handler runs those directly without calling handleMessage.
 */
package com.elderix.sdk.repository;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class RepositoryHandler extends Handler {

    final AdRepository repository;

    public RepositoryHandler(AdRepository repository, Looper looper) {
        super(looper);
        this.repository = repository;
    }

    @Override
    public final void handleMessage(Message message) {
    }
}
