package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the unserved HTTP library: one form POST. The app writes its URLs as
 * "https:HOST/PATH"; the request goes to the server named by the system property "shop.server"
 * (e.g. http://127.0.0.1:8080) with the same PATH, or to https://HOST when the property is not set.
 */
public class ANRequest {
    private final String url;
    private final StringBuilder form = new StringBuilder();

    public ANRequest(String url) {
        this.url = url;
    }

    public ANRequest addBodyParameter(String key, String value) {
        if (form.length() > 0)
            form.append('&');
        form.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        return this;
    }

    public ANRequest build() {
        return this;
    }

    /** Sends the request off the main thread; the answer or the error arrives on the main thread. */
    public void getAsString(final StringRequestListener listener) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String body = send();
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(body);
                        }
                    });
                } catch (final IOException e) {
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new ANError(e));
                        }
                    });
                }
            }
        }).start();
    }

    private String send() throws IOException {
        String hostAndPath = url.substring(url.indexOf(':') + 1).replaceFirst("^/*", "");
        int slash = hostAndPath.indexOf('/');
        String server = System.getProperty("shop.server",
                url.substring(0, url.indexOf(':')) + "://" + hostAndPath.substring(0, slash));
        HttpURLConnection connection = (HttpURLConnection) new URL(server + hostAndPath.substring(slash)).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (connection.getResponseCode() / 100 != 2)
            throw new IOException("HTTP " + connection.getResponseCode() + " from " + connection.getURL());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
