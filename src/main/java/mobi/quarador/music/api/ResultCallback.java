package mobi.quarador.music.api;

/**
 * Callback which expects only one value
 */

public interface ResultCallback {
    /**
     * obj can be null, for example when a failure is reported while the network is down.
     */
    void onCallBack(Object obj);
}
