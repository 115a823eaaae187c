package com.a.d;

import com.androidnetworking.error.ANError;

/** Stand-in: the unserved HTTP library's error under the name the app calls. */
public class a_2 extends ANError {

    public a_2(ANError error) {
        super(error.getCause());
    }
}
