package com.androidnetworking.error;

/** Stand-in for the unserved HTTP library: why a request failed. */
public class ANError extends Exception {

    public ANError(Throwable cause) {
        super(cause);
    }
}
