/*
 * Holds an error code and message; only the message can be read back.
 */
package mobi.quarador.music.api;

public final class ApiError {

    public String message;
    private int code;

    public ApiError() {
    }

    public ApiError(int code, String message) {

        this.code = code;
        this.message = message;
    }

    public final String getMessage() {
        return message;
    }
}
