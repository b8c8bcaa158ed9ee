package mobi.quarador.music.api;

/**
 * Callback used to simplify code. Omitted onFailure(Object)
 */

public abstract class SuccessCallback implements ApiCallback {
    /**
     * Failures are dropped silently. Subclasses implement only onSuccess.
     */
    @Override
    public final void onFailure(Object error) {

    }
}
