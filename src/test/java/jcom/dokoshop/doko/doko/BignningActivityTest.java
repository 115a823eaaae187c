/*
 * Robolectric tests for the start screen, BignningActivity. With no saved city it offers province
 * and city spinners, stores the choice, fills MainActivity's static start-up JSON fields and
 * starts MainActivity. With a saved city it goes straight to MainActivity. When the server's seed
 * reports a higher "verjen", it shows an AlertDialog first, and its positive button starts
 * MainActivity and then a view intent to the seed's address. All three tests share prefs and the
 * server from ShopTestCase, and the last one restarts that server with an edited seed.
 */
package jcom.dokoshop.doko.doko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

import shop.ShopServer;

public class BignningActivityTest extends ShopTestCase {

    @Test
    public void firstStartPicksProvinceAndCityLoadsTheDataAndOpensHome() {
        // Clearing prefs drops any stored city, and only then does the screen show its pickers
        // instead of forwarding at once.
        prefs.edit().clear().commit();
        BignningActivity activity = open(BignningActivity.class);
        Spinner provinces = activity.findViewById(R.id.spinner_ostan_add_address);
        Spinner cities = activity.findViewById(R.id.spinner_shar_add_address);
        // The province spinner is filled with all 31 entries before anything is chosen.
        assertEquals(31, provinces.getAdapter().getCount());

        // Positions are zero-based, so picking position 7 is later stored as "ostan" 8.
        provinces.setSelection(7, false);
        // The city list is filled only after a province is picked, so the test waits until this
        // province's three cities are there before selecting one.
        await(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 3);
        cities.setSelection(1, false);
        // The always-true condition only lets queued main-thread work run, so the city selection
        // is handled before the next button is clicked.
        await(() -> true);
        activity.findViewById(R.id.linearlayout_next_beginning).performClick();
        await(activity::isFinishing);

        assertEquals("شهریار", prefs.getString("shar", ""));
        assertEquals(8, prefs.getInt("ostan", 0));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(MainActivity.sliderItemsJson);
        assertNotNull(MainActivity.newProductsJson);
    }

    @Test
    public void aSavedCitySkipsThePickers() {
        // Prefs are not cleared here, so the city left by the shared setup makes the screen skip
        // the pickers and finish by itself.
        BignningActivity activity = open(BignningActivity.class);
        await(activity::isFinishing);
        assertFalse(shown(activity, R.id.linearlayout_mahal_bignning));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aNewerVersionOnTheServerAsksToUpdateThenGoesHome() throws Exception {
        // The seed is copied to a temporary folder with "verjen" raised to 2, and the two
        // placeholder pictures are copied next to it.
        Path dir = Files.createTempDirectory("seed");
        JSONObject seed = new JSONObject(Files.readString(Path.of("stubs/shop/seed.json")));
        seed.getJSONObject("version").put("verjen", 2);
        Files.writeString(dir.resolve("seed.json"), seed.toString());
        for (String picture : new String[] {"placeholder-main.png", "placeholder-product.png"})
            Files.copy(Path.of("stubs/shop", picture), dir.resolve(picture));
        server.stop();
        // The property is set only around the restart and cleared right after, so later server
        // starts use the normal seed again.
        System.setProperty("shop.seed", dir.resolve("seed.json").toString());
        server = ShopServer.start(0);
        System.clearProperty("shop.seed");
        // Port 0 lets the server take any free port, so the app is pointed at whichever port it
        // got.
        System.setProperty("shop.server", "http://127.0.0.1:" + server.port());

        BignningActivity activity = open(BignningActivity.class);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The update dialog holds the start screen open until it is answered.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
        // MainActivity is started first, and the ACTION_VIEW intent for the update address comes
        // second.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        Intent update = nextStarted();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(seed.getJSONObject("version").getString("address"), update.getDataString());
    }
}
