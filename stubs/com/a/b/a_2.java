package com.a.b;

import com.androidnetworking.common.ANRequest;

/** Stand-in: the unserved HTTP library's request under the names the app calls (addBodyParameter, build, getAsString). */
public class a_2 extends ANRequest {

    public a_2(String url) {
        super(url);
    }

    public a_2 a(String key, String value) {
        addBodyParameter(key, value);
        return this;
    }

    public a_2 a() {
        build();
        return this;
    }

    public void a(com.a.f.p listener) {
        getAsString(listener);
    }
}
