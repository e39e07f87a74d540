package com.valmerix.retrofit2;

import com.google.gson.Gson;

import java.io.IOException;

import retrofit2.Response;

/**
 * A failed server call: the HTTP status and the server's message, or no connection at all.
 */
public class APIError {
    private static final String DEFAULT_MESSAGE = "Something went wrong. Please try again.";
    private static final String NO_INTERNET_MESSAGE = "No internet connection. Please check your connection and try again.";

    private int status;
    private String message;
    private boolean noInternet;

    private APIError(int status, String message, boolean noInternet) {
        this.status = status;
        this.message = message;
        this.noInternet = noInternet;
    }

    /** The error of a non-2xx answer, whose body is {"status": code, "message": "..."}. */
    static APIError fromResponse(Response<?> response) {
        String message = DEFAULT_MESSAGE;
        try {
            APIError body = new Gson().fromJson(response.errorBody().string(), APIError.class);
            if (body != null && body.message != null)
                message = body.message;
        } catch (Exception e) {
            // a body that is not the server's JSON keeps the default message
        }
        return new APIError(response.code(), message, false);
    }

    /** The error of a call that failed: no connection (an I/O failure) or an unreadable answer. */
    static APIError fromFailure(Throwable t) {
        boolean noInternet = t instanceof IOException;
        return new APIError(0, noInternet ? NO_INTERNET_MESSAGE : DEFAULT_MESSAGE, noInternet);
    }

    public String getMessage() {
        return message;
    }

    /** The HTTP status (402: the account exists); 0 when no answer was read. */
    public int getStatusCode() {
        return status;
    }

    public boolean isNoInternet() {
        return noInternet;
    }
}
