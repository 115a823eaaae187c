package com.a;

import android.content.Context;

import com.androidnetworking.AndroidNetworking;

/** Stand-in: the unserved HTTP library under the names most of the app calls; com.androidnetworking does the work. */
public class a_2 {

    public static void a(Context context) {
        AndroidNetworking.initialize(context);
    }

    public static com.a.b.a_2 a(String url) {
        return new com.a.b.a_2(url);
    }
}
