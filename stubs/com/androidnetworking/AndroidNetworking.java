package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

/**
 * Stand-in for the HTTP form-POST library the app calls, which no reachable registry serves.
 * Requests go to the shop server that the system property "shop.server" names (see README).
 */
public class AndroidNetworking {

    public static void initialize(Context context) {
        // Nothing to prepare: each request opens its own connection.
    }

    public static ANRequest post(String url) {
        return new ANRequest(url);
    }
}
