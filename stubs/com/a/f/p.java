package com.a.f;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

/** Stand-in: the unserved HTTP library's string listener under the names the app implements. */
public interface p extends StringRequestListener {

    void a(String response);

    void a(com.a.d.a_2 anError);

    @Override
    default void onResponse(String response) {
        a(response);
    }

    @Override
    default void onError(ANError anError) {
        a(new com.a.d.a_2(anError));
    }
}
