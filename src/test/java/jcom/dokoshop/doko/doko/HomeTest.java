/*
 * Robolectric tests for the home screen, MainActivity, which builds its slider, shop row, product
 * lists and banners from static JSON fields instead of loading them itself. openHome fills those
 * fields from direct server calls before opening the activity, and the last test leaves them null.
 * Other tests cover the navigation drawer and its rows, which depend on whether a phone number is
 * stored in prefs, the sign-in round trip, logging out, and a reflective check that every class's
 * own copy of the price formatting gives the same result.
 */
package jcom.dokoshop.doko.doko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.daimajia.slider.library.SliderLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

public class HomeTest extends ShopTestCase {

    /**
     * The static fields must be set before open(), because MainActivity reads them when it is
     * created. Products are read for CITY so that both lists match the city stored in prefs.
     */
    MainActivity openHome() throws Exception {
        MainActivity.sliderItemsJson = call("read_slider");
        MainActivity.headerImagesJson = call("read_dokoa");
        MainActivity.purchaseProductsJson = call("read_mahsolat_purfrosh", "shar", CITY);
        MainActivity.bannerStepsJson = call("read_baners");
        MainActivity.newProductsJson = call("read_mahsolat_new", "shar", CITY);
        return open(MainActivity.class);
    }

    @Test
    public void homeShowsSliderShopsProductRowsBannersAndBadge() throws Exception {
        // The basket badge takes its number from "countBasket" in prefs and shows it in Persian
        // digits.
        prefs.edit().putInt("countBasket", 2).commit();
        MainActivity home = openHome();

        SliderLayout slider = home.findViewById(R.id.slidermahsol);
        // Slider positions are set without animation so the current slide can be read at once.
        slider.setCurrentPosition(1, false);
        assertTrue(slider.getCurrentSlider().getUrl().endsWith("/slide2.png"));
        slider.setCurrentPosition(0, false);
        assertTrue(slider.getCurrentSlider().getUrl().endsWith("/slide1.png"));
        assertEquals(2, ((ViewGroup) home.findViewById(R.id.linearlaout_bg_activity_main_listdokoa)).getChildCount());
        assertEquals(3, ((ViewGroup) home.findViewById(R.id.linearlayout_baners_bg_activitymain)).getChildCount());
        assertTrue(shown(home, R.id.textView_count_basket));
        assertEquals("۲", text(home, R.id.textView_count_basket));

        RecyclerView best = home.findViewById(R.id.recyclerview_purfrosh_mainactivity);
        assertEquals(10, best.getAdapter().getItemCount());
        View cola = row(best, 0);
        assertEquals("نوشابه کولا", text(cola, R.id.textview_title_ilk));
        assertEquals("۱۵,۰۰۰ تومان", text(cola, R.id.textview_price_doko_ilk));
        // Cola has no market price, so its market-price row is hidden.
        assertFalse(cola.findViewById(R.id.linerlayout_bazar_ilk2).getVisibility() == View.VISIBLE);
        View juice = row(best, 1);
        assertEquals("آبمیوه پرتقال", text(juice, R.id.textview_title_ilk));
        assertEquals("۳۰,۰۰۰ تومان", text(juice, R.id.textview_price_doko_ilk));
        assertEquals("۳۳,۰۰۰ تومان", text(juice, R.id.textview_price_bazar_ilk));

        RecyclerView newest = home.findViewById(R.id.recyclerview_new_mainactivity);
        assertEquals(10, newest.getAdapter().getItemCount());
        View manto = row(newest, 0);
        assertEquals("مانتو تابستانی", text(manto, R.id.textview_title_ilk));
        assertEquals("۶۲۰,۰۰۰ تومان", text(manto, R.id.textview_price_doko_ilk));
        assertEquals("۷۰۰,۰۰۰ تومان", text(manto, R.id.textview_price_bazar_ilk));
        // Position 6 in the newest list is the out-of-stock Greek yogurt.
        View greek = row(newest, 6);
        assertEquals("ماست یونانی", text(greek, R.id.textview_title_ilk));
        assertEquals("ناموجود", text(greek, R.id.textview_price_doko_ilk));

        row(best, 0).findViewById(R.id.linerlayout_ilk2).performClick();
        Intent product = nextStarted();
        assertEquals(MahsolActivity.class.getName(), product.getComponent().getClassName());
        // The product page is started with the tapped product's id, 7 for the cola.
        assertEquals(7, product.getIntExtra("id", 0));
    }

    /**
     * Builds a fresh drawer row from the adapter, with no view to reuse, and returns the layout
     * inside it that takes clicks.
     */
    View drawerRow(MainActivity home, int position) {
        ListView list = home.findViewById(R.id.listview1_navigation);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.linearlayout_listview1_navigation);
    }

    @Test
    public void drawerOpensAndItsRowsLeadToTheirScreens() throws Exception {
        MainActivity home = openHome();
        DrawerLayout drawer = home.findViewById(R.id.drawerlayout_activitymain);
        // 5 is the value of Gravity.RIGHT, so this checks the drawer on the right edge.
        assertFalse(drawer.isDrawerOpen(5));
        home.findViewById(R.id.image_toolbar_hambur).performClick();
        // no drawing under Robolectric: run the frames that settle the drawer's slide
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(5); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(5));

        drawerRow(home, 0).performClick();
        Intent shops = nextStarted();
        assertEquals(DasteBandiMahsolatActivitiy.class.getName(), shops.getComponent().getClassName());
        assertEquals(1, shops.getIntExtra("step1", 0));
        drawerRow(home, 1).performClick();
        assertEquals(BasketActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawerRow(home, 2).performClick();
        // Without a stored phone number the orders row leads to sign-up with a toast, not to the
        // orders screen.
        assertEquals(SignActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("لطفا ابتدا ثبت نام کنید!", ShadowToast.getTextOfLatestToast());
        drawerRow(home, 3).performClick();
        assertEquals(InformationActivity.class.getName(), nextStarted().getComponent().getClassName());

        assertEquals("ورود/ثبت نام", text(home, R.id.textview_navigation_sign));
        home.findViewById(R.id.linearlayout_navigation_sign).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The sign-in screen is started for result with request code 2, and on result 1 the drawer
        // header rereads the phone number from prefs.
        assertEquals(2, signIn.requestCode);
        prefs.edit().putString("phone", PHONE).commit();
        shadowOf(home).receiveResult(signIn.intent, 1, null);
        assertEquals(PHONE, text(home, R.id.textview_navigation_sign));
    }

    @Test
    public void signedInOrdersRowOpensOrdersAndLogOutClearsTheSession() throws Exception {
        signIn();
        // A basket row is stored on the server first, so the logout can be seen emptying it.
        call("insert_basket", "phone", PHONE, "idmahsol", "1", "color", "", "tadad", "1", "shar", CITY, "sf5sd5", TOKEN);
        prefs.edit().putInt("countBasket", 1).commit();
        MainActivity home = openHome();
        assertEquals(PHONE, text(home, R.id.textview_navigation_sign));
        drawerRow(home, 2).performClick();
        assertEquals(SefarshActivity.class.getName(), nextStarted().getComponent().getClassName());

        home.findViewById(R.id.linearlayout_navigation_exitofaccont).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> {
            try {
                // The logout clears the server basket asynchronously, so the test polls until
                // read_basket answers "no data".
                return call("read_basket", "phone", PHONE, "shar", CITY).contains("no data");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertNull(prefs.getString("phone", null));
        // The value under "9q9qw7t" is set to an empty string, not removed, since the "x" default
        // is not returned.
        assertEquals("", prefs.getString("9q9qw7t", "x"));
        assertEquals(0, prefs.getInt("countBasket", -1));
        assertEquals("ورود/ثبت نام", text(home, R.id.textview_navigation_sign));
        assertFalse(shown(home, R.id.textView_count_basket));
    }

    @Test
    public void contactPageCloses() {
        InformationActivity info = open(InformationActivity.class);
        info.findViewById(R.id.image_toolbar_close).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void everyCopyOfThePriceFormatGroupsInThreesWithPersianDigits() throws Exception {
        // Each pair names an instance and a private method that takes one String. Activities are
        // created with new, without any lifecycle, because only the pure formatting method is
        // called.
        Object[][] copies = {
                {new ProductAdapter(new java.util.ArrayList<>()), "formatPrice"},
                {new ProductGridAdapter(new java.util.ArrayList<>()), "formatPrice"},
                {new BasketAdapter(new java.util.ArrayList<>()), "formatPrice"},
                {new BasketActivity(), "formatPrice"},
                {new DasteBandiActivity(), "formatNumber"},
                {new DasteBandiMahsolatActivitiy(), "formatNumber"},
                {new MahsolatActivity(), "toPersianDigits"},
                {new MahsolActivity(), "makePriceString"},
                {new MainActivity(), "toPersianDigits"},
                {new SelectAdresssActivity(), "formatPrice"}};
        // Digits are grouped in threes from the right. For example, "1234567" splits as 1|234|567
        // and becomes "۱,۲۳۴,۵۶۷", while inputs of three digits or fewer, such as "0", get no
        // comma.
        String[][] cases = {{"0", "۰"}, {"123", "۱۲۳"}, {"1234", "۱,۲۳۴"}, {"123456", "۱۲۳,۴۵۶"},
                {"1234567", "۱,۲۳۴,۵۶۷"}};
        for (Object[] copy : copies) {
            Method format = copy[0].getClass().getDeclaredMethod((String) copy[1], String.class);
            format.setAccessible(true);
            for (String[] c : cases)
                assertEquals(copy[0].getClass().getSimpleName() + " " + c[0], c[1], format.invoke(copy[0], c[0]));
        }
    }

    @Test
    public void homeWithoutItsStartUpDataOpensEmptyInsteadOfCrashing() {
        // With every start-up field null the screen must still open, and it leaves both product
        // lists without an adapter.
        MainActivity.sliderItemsJson = null;
        MainActivity.headerImagesJson = null;
        MainActivity.purchaseProductsJson = null;
        MainActivity.bannerStepsJson = null;
        MainActivity.newProductsJson = null;
        MainActivity home = open(MainActivity.class);
        assertNull(((RecyclerView) home.findViewById(R.id.recyclerview_purfrosh_mainactivity)).getAdapter());
        assertNull(((RecyclerView) home.findViewById(R.id.recyclerview_new_mainactivity)).getAdapter());
    }
}
