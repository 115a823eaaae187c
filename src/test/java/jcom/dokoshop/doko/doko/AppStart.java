/*
 * Runs the app once under Robolectric against a ShopServer started with port 0, whose real port is
 * read back, and captures its first screen. The server URL goes into the shop.server system
 * property before the launcher activity is built, so the first requests reach it. The main looper
 * is pumped until the city spinner is filled and the progress dialog is closed. The visible texts
 * are then printed and the decor view is drawn to a PNG, with NATIVE graphics mode giving real
 * pixels.
 */
package jcom.dokoshop.doko.doko;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import shop.ShopServer;

/**
 * The start (README): Robolectric is the host. Starts the shop server stand-in, points the app at
 * it, launches the launcher activity on a fresh install, waits until it waits for the user, then
 * prints the texts on screen and writes target/start.png. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShopServer server = ShopServer.start(0);
        System.setProperty("shop.server", "http://127.0.0.1:" + server.port());
        BignningActivity activity = Robolectric.buildActivity(BignningActivity.class).setup().get();
        Spinner cities = activity.findViewById(R.id.spinner_shar_add_address);
        // Gives up after 20 seconds. Each pass runs the queued main-thread work, and the screen is
        // captured even if the time ran out.
        long end = System.currentTimeMillis() + 20000;
        while ((cities.getAdapter() == null || activity.progressDialog.isShowing()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap matches the decor view's laid-out width and height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
        server.stop();
    }

    /**
     * Depth-first walk that skips an invisible view together with all its children. It prints each
     * non-empty text and, for a spinner with an adapter, its number of choices.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof Spinner && ((Spinner) view).getAdapter() != null)
            System.out.println("  (" + ((Spinner) view).getAdapter().getCount() + " choices)");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
