package mobi.quarador.music.api;

import retrofit2.Call;

/**
 * Represent an API
 */

public interface ApiCall<E extends Exception> {
    /**
     * Create the HTTP request to the server.
     *
     * @return {@link Call} handle for the HTTP request.
     */
    Call doApi() throws E;
}
