package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/** Stand-in for the unserved HTTP library: receives a request's answer on the main thread. */
public interface StringRequestListener {

    void onResponse(String response);

    void onError(ANError anError);
}
