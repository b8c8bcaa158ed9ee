package mobi.quarador.music.api;

/**
 * Callback to be notified after API request is done
 */
public interface ApiCallback {
    /**
     * Notify when API request is successfully completed and the response object is returned.
     *
     * @param result response object
     */
    void onSuccess(Object result);

    /**
     * Notify when API request failed.
     *
     * @param error error object
     */
    void onFailure(Object error);
}
