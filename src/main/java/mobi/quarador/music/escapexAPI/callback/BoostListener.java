/*
 * Callback reporting a boost outcome as either success or failure.
 */
package mobi.quarador.music.escapexAPI.callback;

public interface BoostListener {
        void onSuccess();
        void onFailure();
    }
