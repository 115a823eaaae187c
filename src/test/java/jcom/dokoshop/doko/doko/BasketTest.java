/*
 * Robolectric tests of the basket and checkout: the basket list with its totals and delete, the
 * finalize step that needs an address and a valid session, and SelectAdresssActivity placing the
 * order for cash or online payment. Tests seed the server through call with a two-product basket
 * and one address, open the screens, and compare the shown prices with the server's contents.
 * Checkout runs a refreshTimer, so the screen opened by openCheckout is kept in checkout and its
 * timer is cancelled after every test.
 */
package jcom.dokoshop.doko.doko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Timer;
import java.util.TimerTask;

public class BasketTest extends ShopTestCase {
    static final String ADDRESS = "تهران، ونک، خیابان ملاصدرا، پلاک ۱۲";
    static final String FINALIZE = "نهایی کردن خرید";
    /**
     * Set only by openCheckout; it stays null when a test never opens checkout through it.
     */
    SelectAdresssActivity checkout;

    /**
     * Cancels the checkout timer so its refresh cannot keep running into later tests.
     */
    @After
    public void stopTimer() {
        if (checkout != null)
            checkout.refreshTimer.cancel();
    }

    // Product 8 in blue ×2 and product 1 without colour ×3.
    void fillBasket() throws Exception {
        signIn();
        call("insert_basket", "phone", PHONE, "idmahsol", "8", "color", "آبی", "tadad", "2", "shar", CITY, "sf5sd5", TOKEN);
        call("insert_basket", "phone", PHONE, "idmahsol", "1", "color", "", "tadad", "3", "shar", CITY, "sf5sd5", TOKEN);
    }

    void addAddress() throws Exception {
        call("insert_address", "phone", PHONE, "mahal", "ونک", "name", "علی رضایی", "address", ADDRESS, "plak", "12",
                "kod", "", "sf5sd5", TOKEN);
    }

    /**
     * read_basket is sent with phone and city only, without a session.
     */
    String basket() throws Exception {
        return call("read_basket", "phone", PHONE, "shar", CITY);
    }

    /**
     * Waits until both basket rows, the day spinner and the first address are shown, so callers
     * start from a fully loaded form.
     */
    SelectAdresssActivity openCheckout() {
        checkout = open(SelectAdresssActivity.class);
        LinearLayout rows = checkout.findViewById(R.id.linearlayout_buys_selectaddress);
        Spinner days = checkout.findViewById(R.id.spinner_days_selectaddress);
        await(() -> rows.getChildCount() == 2 && days.getAdapter() != null
                && text(checkout, R.id.radiobutton_address1_selectaddress).equals(ADDRESS));
        return checkout;
    }

    @Test
    public void basketShowsRowsAndTotalsAndDeletesARow() throws Exception {
        fillBasket();
        // The preset 5 must be replaced by the row count, 2, taken from the server's answer.
        prefs.edit().putInt("countBasket", 5).commit();
        BasketActivity a = open(BasketActivity.class);
        RecyclerView list = a.findViewById(R.id.recyclerview_basket);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, prefs.getInt("countBasket", 0));
        // Rows come in insertion order: product 8 first, product 1 second.
        View shirt = row(list, 0), milk = row(list, 1);
        assertEquals("پیراهن مردانه نخی", text(shirt, R.id.textview_title_basket));
        assertEquals("آبی", text(shirt, R.id.textview_color_basket_ilk));
        assertEquals("2", text(shirt, R.id.textview_tadad_basket_ilk));
        assertEquals("۷۰۰,۰۰۰ تومان", text(shirt, R.id.textview_price_doko_basket_ilk));
        assertEquals("۸۴۰,۰۰۰ تومان", text(shirt, R.id.textview_price_bazar_basket_ilk));
        assertEquals("شیر کم چرب", text(milk, R.id.textview_title_basket));
        assertFalse(milk.findViewById(R.id.linearlayout_color_basket_ilk).getVisibility() == View.VISIBLE);
        assertEquals("3", text(milk, R.id.textview_tadad_basket_ilk));
        assertEquals("۳۶,۰۰۰ تومان", text(milk, R.id.textview_price_doko_basket_ilk));
        assertEquals("۴۲,۰۰۰ تومان", text(milk, R.id.textview_price_bazar_basket_ilk));
        // the milk's row, reused for the shirt, shows the colour again
        assertTrue(reused(list, 1, 0).findViewById(R.id.linearlayout_color_basket_ilk).getVisibility() == View.VISIBLE);
        // 700,000 + 36,000; 840,000 + 42,000; saving 882,000 − 736,000
        assertEquals("۷۳۶,۰۰۰ تومان", text(a, R.id.textview_price_kol));
        // The market total is compared by prefix only, so any text after the number goes
        // unchecked.
        assertTrue(text(a, R.id.textview_bazar_price_kol).startsWith("۸۸۲,۰۰۰"));
        assertEquals("۱۴۶,۰۰۰ تومان", text(a, R.id.textview_sod_kol));

        // Deleting needs the dialog's confirmation. Afterwards countBasket drops to 1 and
        // BasketActivity starts itself again.
        shirt.findViewById(R.id.textview_delete_basket_ilk).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> prefs.getInt("countBasket", 0) == 1);
        JSONArray left = new JSONArray(basket());
        assertEquals(2, left.length());
        // The shirt's row is gone, so product 1 now comes first in the answer.
        assertEquals(1, left.getJSONObject(0).getInt("idmahsol"));
        assertEquals(BasketActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anEmptyServerBasketShowsTheNoticeAndZeroesTheCount() {
        // Neither fillBasket nor signIn runs, so the server has no basket and the stored count of
        // 3 must be reset to 0.
        prefs.edit().putInt("countBasket", 3).commit();
        BasketActivity a = open(BasketActivity.class);
        await(() -> shown(a, R.id.linearlayout_empty_basket));
        assertFalse(shown(a, R.id.linearlayout_basket));
        assertEquals(0, prefs.getInt("countBasket", -1));
    }

    @Test
    public void finalizeAsksForAnAddressFirstThenOpensCheckout() throws Exception {
        fillBasket();
        BasketActivity a = open(BasketActivity.class);
        // Without an address, finalize shows a toast and opens AddAddressActivity for result with
        // request code 9 while the basket stays open.
        a.findViewById(R.id.linerlayout_finalize_buy_basket).performClick();
        awaitToast("ابتدا یک آدرس ثبت کنید!");
        IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AddAddressActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(9, add.requestCode);
        assertFalse(a.isFinishing());

        // The address is added on the server before result 1 is handed back, so the basket can go
        // on to checkout and finish.
        addAddress();
        shadowOf(a).receiveResult(add.intent, 1, new Intent());
        await(a::isFinishing);
        assertEquals(SelectAdresssActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void finalizeWithAStaleSessionIsRefused() throws Exception {
        fillBasket();
        addAddress();
        // An unknown session makes finalize refuse with the bad-session toast, restore its button
        // label and start nothing.
        prefs.edit().putString("9q9qw7t", "stale").commit();
        BasketActivity a = open(BasketActivity.class);
        a.findViewById(R.id.linerlayout_finalize_buy_basket).performClick();
        awaitToast("حساب کاربری نامعتبر! از حساب خود خارج و مجددا وارد شوید!");
        assertEquals(FINALIZE, text(a, R.id.textview_finalbuy_basket));
        assertNull(nextStarted());
        assertFalse(a.isFinishing());
    }

    @Test
    public void checkoutWithCashPaymentPlacesTheOrderAndClearsTheBasket() throws Exception {
        fillBasket();
        addAddress();
        prefs.edit().putInt("countBasket", 2).commit();
        SelectAdresssActivity a = openCheckout();
        // Checkout numbers its rows from 1, shows the quantity in Persian digits and the price
        // without the currency word. The delivery fee shows 5,000 and the total shows 736,000, the
        // same sum as the basket screen.
        View first = ((LinearLayout) a.findViewById(R.id.linearlayout_buys_selectaddress)).getChildAt(0);
        assertEquals("1", text(first, R.id.textview_num_buy));
        assertEquals("پیراهن مردانه نخی", text(first, R.id.textview_title_buy));
        assertEquals("۲", text(first, R.id.textview_tadad_buy));
        assertEquals("۷۰۰,۰۰۰", text(first, R.id.textview_price_buy));
        assertEquals("۵,۰۰۰ تومان", text(a, R.id.textview_price_send));
        assertEquals("۷۳۶,۰۰۰ تومان", text(a, R.id.textview_price_kol));

        ((Spinner) a.findViewById(R.id.spinner_days_selectaddress)).setSelection(1, false);
        // Choosing day 1 fills the time radios; the first slot's text starts with a space, and a
        // fourth slot is shown.
        await(() -> text(a, R.id.radiobutton_time1_selectaddress).equals(" ساعت 9 تا 12"));
        assertTrue(shown(a, R.id.radiobutton_time4_selectaddress));
        ((RadioButton) a.findViewById(R.id.radiobutton_pay2_selectaddress)).setChecked(true);
        // pay2 is the cash choice: placing the order finishes checkout and opens SecsessActivity
        // with order code 1001 as kod.
        a.findViewById(R.id.linerlayou_buy_selectaddress).performClick();
        await(a::isFinishing);
        Intent done = nextStarted();
        assertEquals(SecsessActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("1001", done.getStringExtra("kod"));
        // The basket is cleared both locally and on the server, whose read_basket then answers no
        // data.
        await(() -> prefs.getInt("countBasket", -1) == 0);
        assertEquals("{\"result\":\"no data\"}", basket());
        // The success screen shows the kod extra it was started with.
        SecsessActivity success = Robolectric.buildActivity(SecsessActivity.class, done).setup().get();
        assertEquals("1001", text(success, R.id.textview_kod));
    }

    @Test
    public void onlinePaymentOpensTheBankPage() throws Exception {
        fillBasket();
        addAddress();
        SelectAdresssActivity a = openCheckout();
        ((Spinner) a.findViewById(R.id.spinner_days_selectaddress)).setSelection(1, false);
        await(() -> shown(a, R.id.radiobutton_time1_selectaddress));
        ((RadioButton) a.findViewById(R.id.radiobutton_pay1_selectaddress)).setChecked(true);
        // pay1 opens the bank page as an ACTION_VIEW intent, whose URL ends in page1pay.php with a
        // numeric ooo parameter.
        a.findViewById(R.id.linerlayou_buy_selectaddress).performClick();
        await(a::isFinishing);
        Intent bank = nextStarted();
        assertEquals(Intent.ACTION_VIEW, bank.getAction());
        assertTrue(bank.getDataString(), bank.getDataString().matches("https:.*/PayPage/page1pay\\.php\\?ooo=\\d+"));
    }

    @Test
    public void theChosenAddressSurvivesTheFormsRefresh() throws Exception {
        fillBasket();
        addAddress();
        call("insert_address", "phone", PHONE, "mahal", "نارمک", "name", "علی رضایی", "address", "تهران، نارمک، پلاک ۳",
                "plak", "3", "kod", "", "sf5sd5", TOKEN);
        SelectAdresssActivity a = openCheckout();
        await(() -> shown(a, R.id.radiobutton_address2_selectaddress));
        // Picking the second address stores its id, 2, under idaddress.
        a.findViewById(R.id.radiobutton_address2_selectaddress).performClick();
        assertEquals(2, prefs.getInt("idaddress", 0));

        // Request 11 with result 1 is what the retry screen returns, so calling it directly makes
        // checkout reload the form.
        a.onActivityResult(11, 1, null);
        await(() -> !shown(a, R.id.progressbar_bignning_activity));
        // The fixed pause lets the reload's later callbacks run before checking that the chosen
        // address is still selected and still stored.
        Thread.sleep(300);
        await(() -> true);
        assertTrue(((RadioButton) a.findViewById(R.id.radiobutton_address2_selectaddress)).isChecked());
        assertEquals(2, prefs.getInt("idaddress", 0));
    }

    @Test
    public void withOnlinePaymentSwitchedOffTheOrderIsPlacedForCash() throws Exception {
        fillBasket();
        addAddress();
        // Changing model from 1 to 0 in the time answer switches online payment off and hides
        // pay1.
        rewrite("time", answer -> answer.replace("\"model\":1", "\"model\":0"));
        SelectAdresssActivity a = openCheckout();
        assertFalse(shown(a, R.id.radiobutton_pay1_selectaddress));
        ((Spinner) a.findViewById(R.id.spinner_days_selectaddress)).setSelection(1, false);
        await(() -> shown(a, R.id.radiobutton_time1_selectaddress));
        // With no payment choice made, the order is still placed and ends on the same success
        // screen as cash.
        a.findViewById(R.id.linerlayou_buy_selectaddress).performClick();
        await(a::isFinishing);
        Intent done = nextStarted();
        assertEquals(SecsessActivity.class.getName(), done.getComponent().getClassName());
        assertEquals("1001", done.getStringExtra("kod"));
    }

    @Test
    public void aRefusedOnlinePaymentFreesTheBuyButton() throws Exception {
        fillBasket();
        addAddress();
        SelectAdresssActivity a = openCheckout();
        // Emptying the server basket after checkout has loaded makes the online payment request
        // fail.
        call("clear_basket", "phone", PHONE, "sf5sd5", TOKEN);
        ((Spinner) a.findViewById(R.id.spinner_days_selectaddress)).setSelection(1, false);
        await(() -> shown(a, R.id.radiobutton_time1_selectaddress));
        ((RadioButton) a.findViewById(R.id.radiobutton_pay1_selectaddress)).setChecked(true);
        a.findViewById(R.id.linerlayou_buy_selectaddress).performClick();
        // The failure shows the server toast, hides the wait bar, restores the buy label and keeps
        // checkout open.
        awaitToast("مشکل برقراری ارتباط با سرور!");
        assertFalse(shown(a, R.id.progressBar_wate));
        assertEquals("تایید و پرداخت", text(a, R.id.textview_buyfinal));
        assertFalse(a.isFinishing());
    }

    @Test
    public void closingCheckoutStopsItsRefresh() {
        // Built directly rather than through openCheckout, so checkout stays null and the After
        // method does nothing.
        ActivityController<SelectAdresssActivity> controller = Robolectric.buildActivity(SelectAdresssActivity.class).setup();
        Timer refresh = controller.get().refreshTimer;
        // Timer.schedule throws IllegalStateException once the timer is cancelled, so this shows
        // that destroying checkout cancelled refreshTimer. The one-minute delay keeps the empty
        // task from ever running.
        controller.destroy();
        assertThrows(IllegalStateException.class, () -> refresh.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 60000));
    }
}
