/*
 * Robolectric tests of the account screens and the orders list, run against the shop server the
 * base class provides: sign-up with its SMS-code screen, password sign-in, the orders list, and
 * the retry screen that opens when a request fails. Each test drives real activities by typing
 * into fields and clicking. It then hands each finished screen's result to its caller itself with
 * receiveResult, since Robolectric does not deliver it. Server state is set up or checked directly
 * through call, and the stored session is read back from prefs, so each test checks both the
 * screen and the server.
 */
package jcom.dokoshop.doko.doko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

public class AccountTest extends ShopTestCase {

    /**
     * Replaces the whole text of the EditText with that id; the cast fails if the id names another
     * kind of view.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Sends read_address with whatever session is stored under 9q9qw7t, or an empty one if none is
     * stored. The answer is searched only for the substring danger, so any other failure text
     * still counts as accepted.
     */
    private boolean sessionAccepted() throws Exception {
        return !call("read_address", "phone", PHONE, "sf5sd5", prefs.getString("9q9qw7t", "")).contains("danger");
    }

    /**
     * Builds one order on the server with the fixture TOKEN: the basket row for product 1 has to
     * exist before insert_sefarsh, and idaddress 1 is expected to be the address inserted just
     * before it.
     */
    private void placeOrder() throws Exception {
        call("insert_basket", "phone", PHONE, "idmahsol", "1", "color", "", "tadad", "2", "shar", CITY, "sf5sd5", TOKEN);
        call("insert_address", "phone", PHONE, "mahal", "ونک", "name", "Ali", "address", "Valiasr St 1",
                "plak", "1", "kod", "", "sf5sd5", TOKEN);
        call("insert_sefarsh", "phone", PHONE, "idaddress", "1", "time", "9 تا 12", "day", "فردا", "tar", "5000",
                "shar", CITY, "sf5sd5", TOKEN);
    }

    /** Types PHONE on the sign-up screen and the SMS code on the code screen, then hands the result back. */
    private void signUp(SignActivity sign) {
        type(sign, R.id.edittext_activitysign_phone, PHONE);
        sign.findViewById(R.id.linerlayout_activitysign_down).performClick();
        // The SMS screen must be started for result with request code 78 and receive the typed
        // phone as its phone extra.
        IntentForResult taedStart = awaitStartedForResult(sign);
        assertEquals(78, taedStart.requestCode);
        assertEquals(TaedActivity.class.getName(), taedStart.intent.getComponent().getClassName());
        assertEquals(PHONE, taedStart.intent.getStringExtra("phone"));

        // Built from the captured intent, so it gets the same phone extra the app passed.
        TaedActivity taed = Robolectric.buildActivity(TaedActivity.class, taedStart.intent).setup().get();
        type(taed, R.id.edittext_activitytaed, server.smsCode(PHONE));
        taed.findViewById(R.id.linerlayout_activitytaed_down).performClick();
        // Waits for the code screen to finish, then passes its result code and intent to
        // SignActivity by hand, which is what lets the sign-up screen react.
        await(taed::isFinishing);
        shadowOf(sign).receiveResult(taedStart.intent, shadowOf(taed).getResultCode(), shadowOf(taed).getResultIntent());
    }

    @Test
    public void signUpWithTheSmsCodeSignsInAndReturnsThePhone() throws Exception {
        SignActivity sign = open(SignActivity.class);
        type(sign, R.id.edittext_activitysign_phone, PHONE);
        sign.findViewById(R.id.linerlayout_activitysign_down).performClick();
        IntentForResult taedStart = awaitStartedForResult(sign);
        assertEquals(78, taedStart.requestCode);
        assertEquals(PHONE, taedStart.intent.getStringExtra("phone"));

        TaedActivity taed = Robolectric.buildActivity(TaedActivity.class, taedStart.intent).setup().get();
        String code = server.smsCode(PHONE);
        // Picks a code that surely differs from the real one: 54321 when the server's code happens
        // to be 12345, otherwise 12345.
        type(taed, R.id.edittext_activitytaed, code.equals("12345") ? "54321" : "12345");
        taed.findViewById(R.id.linerlayout_activitytaed_down).performClick();
        awaitToast("کد وارد شده صحیح نمی باشد!");
        // A wrong code shows the toast but leaves the screen open, so the same screen is reused
        // for the right code.
        assertFalse(taed.isFinishing());

        type(taed, R.id.edittext_activitytaed, code);
        taed.findViewById(R.id.linerlayout_activitytaed_down).performClick();
        await(taed::isFinishing);
        // Result code 1 is the success value these screens return, with the phone sent back as an
        // extra.
        assertEquals(1, shadowOf(taed).getResultCode());
        assertEquals(PHONE, shadowOf(taed).getResultIntent().getStringExtra("phone"));
        // The code screen has already stored a session the server accepts before SignActivity sees
        // the result.
        assertTrue(sessionAccepted());

        // One item is added under the new session before the result is delivered. The countBasket
        // of 1 checked below can therefore only come from the server's basket, read after the
        // result arrives.
        call("insert_basket", "phone", PHONE, "idmahsol", "7", "color", "", "tadad", "1", "shar", CITY,
                "sf5sd5", prefs.getString("9q9qw7t", ""));
        shadowOf(sign).receiveResult(taedStart.intent, 1, shadowOf(taed).getResultIntent());
        await(sign::isFinishing);
        // SignActivity in turn stores the phone and passes result 1, with the phone, on to its own
        // caller.
        assertEquals(PHONE, prefs.getString("phone", ""));
        assertEquals(1, prefs.getInt("countBasket", -1));
        assertEquals(1, shadowOf(sign).getResultCode());
        assertEquals(PHONE, shadowOf(sign).getResultIntent().getStringExtra("phone"));
    }

    @Test
    public void signUpChecksThePhoneNumber() throws Exception {
        SignActivity sign = open(SignActivity.class);
        // With an empty field the check runs at once and its toast appears synchronously, so the
        // latest toast is read without waiting.
        sign.findViewById(R.id.linerlayout_activitysign_down).performClick();
        assertEquals("فیلد شماره تلفن نمی تواند خالی باشد!", ShadowToast.getTextOfLatestToast());
        // Each of these is refused: ten digits, eleven digits starting 08, and twelve digits. The
        // assertion message names the failing input.
        for (String wrong : new String[] {"0812345678", "08123456789", "091212345678"}) {
            type(sign, R.id.edittext_activitysign_phone, wrong);
            sign.findViewById(R.id.linerlayout_activitysign_down).performClick();
            assertEquals(wrong, "شماره تلفن وارد شده صحیح نمی باشد!", ShadowToast.getTextOfLatestToast());
        }
        // An unregistered eleven-digit number starting 09 passes the check and opens the code
        // screen.
        type(sign, R.id.edittext_activitysign_phone, "09350000000");
        sign.findViewById(R.id.linerlayout_activitysign_down).performClick();
        assertEquals(TaedActivity.class.getName(), awaitStartedForResult(sign).intent.getComponent().getClassName());

        // Once signIn has registered PHONE, a second sign-up with it must be refused. That refusal
        // comes from the server's answer, so its toast is awaited rather than read at once.
        signIn();
        type(sign, R.id.edittext_activitysign_phone, PHONE);
        sign.findViewById(R.id.linerlayout_activitysign_down).performClick();
        awaitToast("این شماره قبلا به ثبت رسیده است!");
    }

    @Test
    public void signInWithThePasswordSavesTheSession() throws Exception {
        signIn();
        // Phone and session are removed, so the values checked afterwards can only have been
        // written by this sign-in.
        prefs.edit().remove("phone").remove("9q9qw7t").commit();
        SignInActivity activity = open(SignInActivity.class);
        type(activity, R.id.edittext_activitysignin_phone, PHONE);
        type(activity, R.id.edittext_activitysignin_pass, "000000");
        activity.findViewById(R.id.linerlayout_activitysignin_down).performClick();
        await(activity::isFinishing);

        assertEquals(PHONE, prefs.getString("phone", ""));
        // TOKEN is also the default here, so this fails both when no session was saved and when
        // the old fixture token was kept.
        assertNotEquals(TOKEN, prefs.getString("9q9qw7t", TOKEN));
        assertTrue(sessionAccepted());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void signInRejectsAWrongPasswordAndEmptyFields() throws Exception {
        signIn();
        prefs.edit().remove("phone").remove("9q9qw7t").commit();
        SignInActivity activity = open(SignInActivity.class);
        type(activity, R.id.edittext_activitysignin_phone, PHONE);
        type(activity, R.id.edittext_activitysignin_pass, "123456");
        activity.findViewById(R.id.linerlayout_activitysignin_down).performClick();
        // The server refuses the wrong password, so the toast arrives asynchronously and needs
        // awaitToast.
        awaitToast("کد کاربري يا رمز ورود اشتباه است");

        // A password made only of spaces counts as empty, as does the empty phone below; both are
        // refused before any request is sent.
        type(activity, R.id.edittext_activitysignin_pass, "  ");
        activity.findViewById(R.id.linerlayout_activitysignin_down).performClick();
        assertEquals("فیلد شماره تلفن و رمز عبور نمی تواند خالی باشد!", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.edittext_activitysignin_phone, "");
        type(activity, R.id.edittext_activitysignin_pass, "000000");
        activity.findViewById(R.id.linerlayout_activitysignin_down).performClick();
        assertEquals("فیلد شماره تلفن و رمز عبور نمی تواند خالی باشد!", ShadowToast.getTextOfLatestToast());

        // Runs the waiting loop once, so any late answer is handled before checking that the
        // screen stayed open and no phone was stored.
        await(() -> true);
        assertFalse(activity.isFinishing());
        assertEquals("", prefs.getString("phone", ""));
    }

    @Test
    public void signUpFromTheSignInScreenReturnsSignedIn() throws Exception {
        SignInActivity signInScreen = open(SignInActivity.class);
        // The sign-up link on the sign-in screen opens SignActivity for result with request code
        // 3.
        signInScreen.findViewById(R.id.textview_activitysignin_sign).performClick();
        IntentForResult signStart = shadowOf(signInScreen).getNextStartedActivityForResult();
        assertEquals(3, signStart.requestCode);
        assertEquals(SignActivity.class.getName(), signStart.intent.getComponent().getClassName());

        SignActivity sign = Robolectric.buildActivity(SignActivity.class, signStart.intent).setup().get();
        // The whole sign-up chain runs inside the helper. Its result is then forwarded one more
        // level up by hand, after which sign-in finishes with result 1.
        signUp(sign);
        await(sign::isFinishing);
        shadowOf(signInScreen).receiveResult(signStart.intent, shadowOf(sign).getResultCode(),
                shadowOf(sign).getResultIntent());
        await(signInScreen::isFinishing);

        assertEquals(1, shadowOf(signInScreen).getResultCode());
        assertEquals(PHONE, prefs.getString("phone", ""));
        assertTrue(sessionAccepted());
    }

    @Test
    public void ordersListTheStateAndTitleOrTheEmptyNotice() throws Exception {
        signIn();
        // Before any order exists, the list shows only the empty notice.
        SefarshActivity none = open(SefarshActivity.class);
        await(() -> shown(none, R.id.linearlayout_empty_basket));

        placeOrder();
        SefarshActivity activity = open(SefarshActivity.class);
        // Each order becomes one child row: the row's price field carries the state text and its
        // title field shows product 1's title.
        LinearLayout rows = activity.findViewById(R.id.linearlayout_sefarashat);
        await(() -> rows.getChildCount() == 1);
        assertEquals("در حال بررسی", ((TextView) rows.getChildAt(0).findViewById(R.id.textview_price_buy)).getText().toString());
        assertEquals("شیر کم چرب", ((TextView) rows.getChildAt(0).findViewById(R.id.textview_title_buy)).getText().toString());
        assertFalse(shown(activity, R.id.linearlayout_empty_basket));
    }

    @Test
    public void aFailedLoadOpensTheRetryScreenWhichReloadsOnceTheServerIsBack() throws Exception {
        signIn();
        placeOrder();
        // The port is kept so the restarted server answers at the same address the app already
        // uses.
        int port = server.port();
        server.stop();
        SefarshActivity orders = open(SefarshActivity.class);
        // A failed load opens FailConnectionActivity for result with request code 11.
        IntentForResult failStart = awaitStartedForResult(orders);
        assertEquals(11, failStart.requestCode);
        assertEquals(FailConnectionActivity.class.getName(), failStart.intent.getComponent().getClassName());

        FailConnectionActivity fail = Robolectric.buildActivity(FailConnectionActivity.class, failStart.intent).setup().get();
        // Retrying while the server is still down shows the connection toast and keeps the retry
        // button.
        fail.findViewById(R.id.linearlayout_tryagain_faildconnection).performClick();
        awaitToast("اتصال اینترنت خود را بررسی کنید!");
        assertTrue(shown(fail, R.id.linearlayout_tryagain_faildconnection));
        assertFalse(fail.isFinishing());

        // The session and order are created again on the restarted server before the retry, so the
        // reload has a row to show.
        server = ShopServer.start(port);
        signIn();
        placeOrder();
        fail.findViewById(R.id.linearlayout_tryagain_faildconnection).performClick();
        await(fail::isFinishing);
        // A successful retry finishes with result 1; handing that to the orders screen makes it
        // load its rows again.
        assertEquals(1, shadowOf(fail).getResultCode());

        shadowOf(orders).receiveResult(failStart.intent, 1, shadowOf(fail).getResultIntent());
        LinearLayout rows = orders.findViewById(R.id.linearlayout_sefarashat);
        await(() -> rows.getChildCount() == 1);
        assertEquals("شیر کم چرب", ((TextView) rows.getChildAt(0).findViewById(R.id.textview_title_buy)).getText().toString());
    }

    @Test
    public void theCodeScreenSendsTheCodeAgainAfterARetry() throws Exception {
        int port = server.port();
        // The server is down before the code screen's first click, so its request fails at once.
        server.stop();
        TaedActivity taed = Robolectric.buildActivity(TaedActivity.class,
                new Intent(G.context, TaedActivity.class).putExtra("phone", PHONE)).setup().get();
        taed.findViewById(R.id.linerlayout_activitytaed_down).performClick();
        IntentForResult failStart = awaitStartedForResult(taed);
        assertEquals(11, failStart.requestCode);

        server = ShopServer.start(port);
        // user_sign on the restarted server makes an SMS code exist for PHONE. The code is typed
        // before the retry result is delivered, so the repeated request carries it.
        call("user_sign", "phone", PHONE, "pass", "000000");
        type(taed, R.id.edittext_activitytaed, server.smsCode(PHONE));
        shadowOf(taed).receiveResult(failStart.intent, 1, null);
        await(taed::isFinishing);
        assertEquals(1, shadowOf(taed).getResultCode());
        assertTrue(sessionAccepted());
    }

    @Test
    public void anUnreadableSignUpAnswerClosesTheWaitDialog() throws Exception {
        // Every user_sign answer is replaced with text that is not JSON, so the screen cannot
        // parse it.
        rewrite("user_sign", answer -> "<html>");
        SignActivity sign = open(SignActivity.class);
        type(sign, R.id.edittext_activitysign_phone, PHONE);
        sign.findViewById(R.id.linerlayout_activitysign_down).performClick();
        // The wait dialog is open right after the click and must close even though the answer
        // could not be read.
        assertTrue(sign.progressDialog.isShowing());
        await(() -> !sign.progressDialog.isShowing());
    }

    @Test
    public void aRetryAnsweredWithoutYesBringsTheRetryButtonBack() throws Exception {
        // Any connection answer other than result yes must count as still offline.
        rewrite("connection", answer -> "{\"result\":\"no\"}");
        FailConnectionActivity fail = open(FailConnectionActivity.class);
        fail.findViewById(R.id.linearlayout_tryagain_faildconnection).performClick();
        // While the check runs, the progress bar replaces the retry button; afterwards the button
        // returns, the bar hides and the screen stays open.
        assertTrue(shown(fail, R.id.progressbar_faildconnection));
        await(() -> shown(fail, R.id.linearlayout_tryagain_faildconnection));
        assertFalse(shown(fail, R.id.progressbar_faildconnection));
        assertFalse(fail.isFinishing());
    }
}
