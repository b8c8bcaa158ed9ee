package mobi.quarador.music.api;

/**
 * Callback used to simplify code. Not to distinguish the case of success and failure
 */

public abstract class CompletionCallback implements ApiCallback {
    /**
     * Both outcomes go to onComplete, and the result or error is discarded.
     */
    @Override
    public final void onSuccess(Object result) {
        onComplete();
    }

    @Override
    public final void onFailure(Object error) {
        onComplete();
    }

    /**
     * Notify when the API is completed no matter it succeed or failed.
     */
    public abstract void onComplete();
}
