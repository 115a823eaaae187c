/*
 * Robolectric tests of the address screens: adding an address with or without a neighbourhood
 * list, the form's field checks, and the manage screen that lists, deletes and adds addresses.
 * Each test signs in through the base class first and drives AddAddressActivity or
 * ManageAddressActivity through their views. It then checks the outcome both on screen and on the
 * server through read_address. rewrite produces slow or empty neighbourhood answers to test the
 * form while that list is loading or missing.
 */
package jcom.dokoshop.doko.doko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddressTest extends ShopTestCase {

    /**
     * Sets name, address and plate, then taps save. The postal code is left alone, so a test that
     * needs it types it first.
     */
    private static void fill(AddAddressActivity activity, String name, String address, String plak) {
        ((EditText) activity.findViewById(R.id.edittext_name_addaddress)).setText(name);
        ((EditText) activity.findViewById(R.id.edittext_address_addaddress)).setText(address);
        ((EditText) activity.findViewById(R.id.edittext_plak_addaddress)).setText(plak);
        activity.findViewById(R.id.linerlayout_addaddress_addaddress).performClick();
    }

    private String addresses() throws Exception {
        // Reads with the fixture TOKEN rather than the stored session, so the server's list is
        // checked even if prefs were changed.
        return call("read_address", "phone", PHONE, "sf5sd5", TOKEN);
    }

    @Test
    public void addAnAddressWithANeighbourhoodSavesItAndReturnsResult1() throws Exception {
        signIn();
        AddAddressActivity activity = open(AddAddressActivity.class);
        Spinner mahal = activity.findViewById(R.id.spinner_mahal_add_address);
        // The neighbourhood spinner gets its adapter only when the list arrives from the server;
        // the default city is expected to offer three entries.
        await(() -> mahal.getAdapter() != null);
        assertEquals(3, mahal.getAdapter().getCount());
        assertEquals("ونک", mahal.getAdapter().getItem(0));
        assertEquals("نارمک", mahal.getAdapter().getItem(2));
        // The postal code field stays hidden whenever neighbourhoods are offered.
        assertFalse(shown(activity, R.id.edittext_kod_posty));
        // Passing false turns off the selection animation, so the choice applies at once.
        mahal.setSelection(1, false);

        fill(activity, "Ali Rezaei", "Valiasr St, No 12", "12");
        await(activity::isFinishing);

        // Success shows a toast, returns result 1 and leaves exactly one address on the server.
        assertEquals("آدرس ثبت شد!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(activity).getResultCode());
        JSONArray saved = new JSONArray(addresses());
        assertEquals(1, saved.length());
        assertEquals("Valiasr St, No 12", saved.getJSONObject(0).getString("address"));
    }

    @Test
    public void aCityWithoutNeighbourhoodsAsksForThePostalCodeAndStillSaves() throws Exception {
        signIn();
        // Switches the stored city to one without neighbourhoods. The form must then show the
        // postal code field and hide the neighbourhood row as INVISIBLE, not GONE.
        prefs.edit().putString("shar", "ری").commit();
        AddAddressActivity activity = open(AddAddressActivity.class);
        await(() -> shown(activity, R.id.edittext_kod_posty));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.linearlayout_selectmahal).getVisibility());

        ((EditText) activity.findViewById(R.id.edittext_kod_posty)).setText("1234567890");
        fill(activity, "Sara", "Shahr-e Rey, Main St", "4");
        await(activity::isFinishing);

        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(addresses().contains("Shahr-e Rey, Main St"));
    }

    @Test
    public void theFormRejectsBlankAndShortFieldsAndFreesTheButton() throws Exception {
        signIn();
        AddAddressActivity activity = open(AddAddressActivity.class);
        await(() -> ((Spinner) activity.findViewById(R.id.spinner_mahal_add_address)).getAdapter() != null);

        // A name of spaces counts as blank. After each refusal the save button's label is
        // restored, so it can be tapped again.
        fill(activity, "   ", "Valiasr St", "1");
        assertEquals("فیلد نام و آدرس نمی تواند خالی باشد!", ShadowToast.getTextOfLatestToast());
        assertEquals("ثبت آدرس", text(activity, R.id.textview_addadress));

        // Together with the passing case below, these set the minimum lengths: a name of two
        // characters is refused and three passes, an address of three is refused and four passes.
        fill(activity, "Al", "Valiasr St", "1");
        assertEquals("طول فیلد نام و آدرس خیلی کوتاه است!", ShadowToast.getTextOfLatestToast());
        assertEquals("ثبت آدرس", text(activity, R.id.textview_addadress));

        fill(activity, "Ali", "abc", "1");
        assertEquals("طول فیلد نام و آدرس خیلی کوتاه است!", ShadowToast.getTextOfLatestToast());
        assertEquals("ثبت آدرس", text(activity, R.id.textview_addadress));

        fill(activity, "Ali", "abcd", "1");
        await(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void manageAddressesDeletesTheCheckedOneAndOpensTheAddForm() throws Exception {
        signIn();
        // Two addresses give two visible radio buttons in insertion order, and the third button
        // stays hidden.
        call("insert_address", "phone", PHONE, "mahal", "ونک", "name", "Ali", "address", "First street 1",
                "plak", "1", "kod", "", "sf5sd5", TOKEN);
        call("insert_address", "phone", PHONE, "mahal", "نارمک", "name", "Ali", "address", "Second street 2",
                "plak", "2", "kod", "", "sf5sd5", TOKEN);
        ManageAddressActivity activity = open(ManageAddressActivity.class);
        await(() -> shown(activity, R.id.radiobutton_address2_selectaddress));
        assertEquals("First street 1", text(activity, R.id.radiobutton_address1_selectaddress));
        assertEquals("Second street 2", text(activity, R.id.radiobutton_address2_selectaddress));
        assertFalse(shown(activity, R.id.radiobutton_address3_selectaddress));

        ((RadioButton) activity.findViewById(R.id.radiobutton_address2_selectaddress)).performClick();
        // Checking the second address and confirming the dialog deletes it. The screen then starts
        // a fresh ManageAddressActivity instead of updating in place.
        activity.findViewById(R.id.linearlayout_deleteaddress_manageaddress).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-slot array lets the waiting lambda keep the started intent, since a lambda cannot
        // assign a local variable.
        Intent[] restarted = new Intent[1];
        await(() -> (restarted[0] = nextStarted()) != null);

        assertEquals(ManageAddressActivity.class.getName(), restarted[0].getComponent().getClassName());
        // Only the first address is left on the server.
        JSONArray left = new JSONArray(addresses());
        assertEquals(1, left.length());
        assertEquals("First street 1", left.getJSONObject(0).getString("address"));

        activity.findViewById(R.id.linearlayout_addaddress_manageaddress).performClick();
        assertEquals(AddAddressActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void manageAddressesHidesDeleteWithoutAddressesAndWarnsOnABadSession() throws Exception {
        signIn();
        ManageAddressActivity empty = open(ManageAddressActivity.class);
        // With no addresses, the delete row turns INVISIBLE and no radio button is shown.
        await(() -> empty.findViewById(R.id.linearlayout_delete_manageaddress).getVisibility() == View.INVISIBLE);
        assertFalse(shown(empty, R.id.radiobutton_address1_selectaddress));

        // A session the server does not know makes the manage screen show the bad-session toast.
        prefs.edit().putString("9q9qw7t", "999").commit();
        open(ManageAddressActivity.class);
        awaitToast("حساب کاربری نامعتبر! از حساب خود خارج و مجددا وارد شوید!");
    }

    @Test
    public void anEmptyNeighbourhoodListAsksForThePostalCode() throws Exception {
        signIn();
        // An empty neighbourhood list is treated like a city without neighbourhoods: the postal
        // field appears, and saving works even with it left empty.
        rewrite("read_mahal", answer -> "[]");
        AddAddressActivity activity = open(AddAddressActivity.class);
        await(() -> shown(activity, R.id.edittext_kod_posty));
        fill(activity, "Ali", "Valiasr St, No 12", "12");
        await(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void saveTappedBeforeTheNeighbourhoodsArriveWaitsForThem() throws Exception {
        signIn();
        // The neighbourhood answer is delayed by a second, leaving a window in which save can be
        // tapped before the list arrives.
        rewrite("read_mahal", answer -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return answer;
        });
        AddAddressActivity activity = open(AddAddressActivity.class);
        fill(activity, "Ali", "Valiasr St, No 12", "12");
        // The early tap neither saves nor finishes, and the button label is back at once.
        assertEquals("ثبت آدرس", text(activity, R.id.textview_addadress));
        await(() -> ((Spinner) activity.findViewById(R.id.spinner_mahal_add_address)).getAdapter() != null);
        activity.findViewById(R.id.linerlayout_addaddress_addaddress).performClick();
        await(activity::isFinishing);
        // Exactly one saved address shows the early tap was not queued and sent again once the
        // list came.
        assertEquals(1, new JSONArray(addresses()).length());
    }
}
