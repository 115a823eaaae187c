package jcom.dokoshop.doko.doko;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Downloader;
import com.sun.net.httpserver.HttpServer;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import shop.ShopServer;

/** Runs the app under Robolectric against the shop server stand-in on a free local port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopTestCase {
    static final String CITY = "تهران";
    static final String PHONE = "09121234567";
    static final String TOKEN = "111111111222222222";

    /** The pictures Picasso was asked for, in the order asked. */
    static final List<String> pictures = Collections.synchronizedList(new ArrayList<>());
    static boolean picassoInstalled;

    ShopServer server;
    HttpServer proxy;
    SharedPreferences prefs;

    @Before
    public void startServer() {
        server = ShopServer.start(0);
        System.setProperty("shop.server", "http://127.0.0.1:" + server.port());
        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
        prefs.edit().putString("shar", CITY).putInt("ostan", 8).commit();
        if (!picassoInstalled) {
            picassoInstalled = true;
            Picasso.setSingletonInstance(new Picasso.Builder(G.context).downloader(new Downloader() {
                @Override
                public Response load(Uri uri, int networkPolicy) throws IOException {
                    // Like the app's HTTP stand-in: the pictures come from the server stand-in.
                    pictures.add(uri.toString());
                    String path = uri.toString().substring(uri.toString().indexOf("/w785sf5d/"));
                    return new Response(new URL(System.getProperty("shop.server") + path).openStream(), false);
                }

                @Override
                public void shutdown() {
                }
            }).build());
        }
    }

    @After
    public void stopServer() {
        server.stop();
        if (proxy != null)
            proxy.stop(0);
    }

    /**
     * Points the app at a proxy of the shop server that hands on every request and answers the
     * endpoint with change(the server's answer) instead; a null change fails the request.
     */
    void rewrite(String endpoint, UnaryOperator<String> change) throws IOException {
        String real = "http://127.0.0.1:" + server.port();
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                HttpURLConnection connection = (HttpURLConnection) new URL(real + path).openConnection();
                if (exchange.getRequestMethod().equals("POST")) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        exchange.getRequestBody().transferTo(out);
                    }
                }
                String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (path.endsWith("/" + endpoint + ".php"))
                    answer = change.apply(answer);
                byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length);
                exchange.getResponseBody().write(body);
            }
        });
        proxy.start();
        System.setProperty("shop.server", "http://127.0.0.1:" + proxy.getAddress().getPort());
    }

    /** Points the app at the shop server itself again. */
    void stopRewriting() {
        System.setProperty("shop.server", "http://127.0.0.1:" + server.port());
    }

    /** Runs the main looper until the condition holds, while the app's requests come back. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity's next startActivityForResult. */
    IntentForResult awaitStartedForResult(Activity activity) {
        IntentForResult[] started = new IntentForResult[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    <T extends Activity> T open(Class<T> type, Object... extras) {
        Intent intent = new Intent(G.context, type);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer)
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Creates and binds the adapter's row at position, as the list would. */
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Binds the adapter's row at first, then binds the same row again at then, as a scrolling list reuses it. */
    static View reused(RecyclerView list, int first, int then) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(first));
        adapter.bindViewHolder(holder, first);
        adapter.bindViewHolder(holder, then);
        return holder.itemView;
    }

    static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The next activity started from anywhere in the app, or null. */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Posts a form to the shop server directly, as the app does, and returns the answer. */
    String call(String endpoint, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2)
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
                + "/w785sf5d/" + endpoint + ".php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Registers PHONE on the server through sign-up and its SMS code, and signs the app in. */
    void signIn() throws Exception {
        call("user_sign", "phone", PHONE, "pass", "000000");
        String result = new JSONObject(call("9c5q76sr2", "phone", PHONE, "sd45sd", server.smsCode(PHONE),
                "sf5sd5", TOKEN)).getString("result");
        if (!result.equals("yes"))
            fail("sign-up refused: " + result);
        prefs.edit().putString("phone", PHONE).putString("9q9qw7t", TOKEN).commit();
    }
}
