package jcom.dokoshop.doko.doko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.Spinner;

import org.junit.Test;

public class BignningActivityTest extends ShopTestCase {

    @Test
    public void firstStartPicksProvinceAndCityLoadsTheDataAndOpensHome() {
        prefs.edit().clear().commit();
        BignningActivity activity = open(BignningActivity.class);
        Spinner provinces = activity.findViewById(R.id.spinner_ostan_add_address);
        Spinner cities = activity.findViewById(R.id.spinner_shar_add_address);
        assertEquals(31, provinces.getAdapter().getCount());

        provinces.setSelection(7);
        await(() -> cities.getAdapter() != null && cities.getAdapter().getCount() == 3);
        cities.setSelection(1);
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
        BignningActivity activity = open(BignningActivity.class);
        await(activity::isFinishing);
        assertFalse(shown(activity, R.id.linearlayout_mahal_bignning));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
