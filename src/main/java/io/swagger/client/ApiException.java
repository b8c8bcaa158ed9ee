package io.swagger.client;

import java.util.List;
import java.util.Map;

/**
 * An API call that failed: the HTTP status (or 990 offline, 999 timeout), the status message and
 * the error body. The response headers are accepted but not kept: nothing reads them.
 */
public class ApiException extends Exception {
    private int code = 0;
    private String responseBody = null;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public ApiException(int code, String message, Map<String, List<String>> responseHeaders, String responseBody) {
        this(code, message);
        this.responseBody = responseBody;
    }

    public int getCode() {
        return code;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
