/*
 * Collects a new delivery address and posts it to the shop server. On creation the views are bound
 * and setupViews requests the mahal list for the stored shar. A non-empty list fills the spinner.
 * Any parse failure instead hides the selector, shows the postal code field and clears
 * mahalSelectable. The submit handler validates name and address, then posts either the chosen
 * mahal or a fixed out-of-area label, and on success returns result code 1 and finishes. Network
 * failures open FailConnectionActivity with request 11, and a result of 1 from it reruns
 * setupViews.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends AppCompatActivity {

    LinearLayout mahalLayout;
    EditText nameEdit;
    EditText addressEdit;
    EditText plakEdit;
    EditText postalCodeEdit;
    LinearLayout submitLayout;
    ImageView closeImage;
    TextView submitText;
    Spinner mahalSpinner;
    /**
     * True until the mahal list fails to load or parse. It decides whether submit waits for a
     * spinner selection and which mahal value is posted.
     */
    boolean mahalSelectable;
    /**
     * Default shared preferences, read for the phone, the shar value and another stored key that
     * is sent with each insert.
     */
    SharedPreferences prefs;


    /**
     * Fills the mahal spinner with the given names in array order. The spinner looked up here uses
     * the same id as mahalSpinner, so its selection is what submit later reads.
     */
    private void setMahalOptions(String[] data) {

        final ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, data);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner_mahal_add_address);
        spinner.setAdapter(adapter);
        // Selection changes need no handling here, because submit reads getSelectedItem directly
        // when tapped.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Starts the mahal load and wires the submit and close buttons. It runs from onCreate and
     * again after a connection retry; setOnClickListener replaces any earlier listener, so retries
     * do not stack handlers.
     */
    private void setupViews() {



        // Gives the name field focus while the mahal list is still loading.
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();
        // The shar value comes from preferences and is sent as an empty string when absent; the
        // server's reply decides which branch below runs.
        AndroidNetworking.post("https:shop.example/w785sf5d/read_mahal.php").addBodyParameter("ko", "YOUR_API_KEY")
                .addBodyParameter("shar", prefs.getString("shar", "")+"").build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {
                // Any transport error hands off to FailConnectionActivity; onActivityResult reruns
                // this whole setup when that screen returns result 1.
                Intent intent = new Intent(G.context, FailConnectionActivity.class);
                startActivityForResult(intent, 11);
            }

            @Override
            public void onResponse(String response) {


                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // One spinner entry per array element, in server order; a missing "mahal" key
                    // or an empty list throws and falls into the catch below.
                    if (jsonArray.length() == 0)
                        throw new JSONException("no neighbourhood");
                    String[] mahal = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {

                        mahal[i] = jsonArray.getJSONObject(i)
                                .getString("mahal");
                    }
                    setMahalOptions(mahal);


                } catch (JSONException e) {
                    e.printStackTrace();
                    // No neighbourhood list: hide the selector and show the postal code field
                    postalCodeEdit.setVisibility(View.VISIBLE);
                    mahalLayout.setVisibility(View.INVISIBLE);
                    // With this false, submit no longer needs a spinner selection and posts the
                    // fixed out-of-area mahal instead.
                    mahalSelectable = false;
                }
            }
        });


        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label doubles as a busy flag: only the idle label lets a submit through, so
                // taps while "please wait" is shown are ignored. Every path below must restore the
                // idle label or the button stays dead. Taps before the neighbourhoods arrive are
                // ignored too.
                if (submitText.getText().equals("ثبت آدرس") && (!mahalSelectable || mahalSpinner.getSelectedItem() != null)) {
                    submitText.setText("لطفا صبر کنید...");
                    if (!nameEdit.getText().toString().trim().equals("") &&
                            !addressEdit.getText().toString().trim().equals("")) {

                        // Lengths are checked untrimmed, though the emptiness check above trims.
                        // For example, a name of "Al" (2 chars) fails, while " Al" with a leading
                        // space (3 chars) passes.
                        if (nameEdit.getText().toString().length() > 2 &&
                                addressEdit.getText().toString().length() > 3) {

                            // Both branches build the same insert request with identical
                            // listeners; they differ only in the mahal parameter.
                            ANRequest mahalAddress;
                            StringRequestListener listener;

                            // When mahalSelectable is true, the outer check has already required a
                            // non-null selection, so reading it below cannot return null.
                            if (mahalSelectable) {
                                mahalAddress = AndroidNetworking.post("https:shop.example/w785sf5d/insert_address.php").addBodyParameter("ko", "YOUR_API_KEY")
                                        .addBodyParameter("phone", prefs.getString("phone", ""))
                                        .addBodyParameter("mahal", mahalSpinner.getSelectedItem().toString())
                                        .addBodyParameter("name", nameEdit.getText().toString())
                                        .addBodyParameter("address", addressEdit.getText().toString())
                                        .addBodyParameter("plak", plakEdit.getText().toString())
                                        .addBodyParameter("kod", postalCodeEdit.getText().toString())
                                        .addBodyParameter("sf5sd5", prefs.getString("9q9qw7t", "") + "")
                                        .build();

                                listener = new StringRequestListener() {
                                    @Override
                                    public void onError(ANError anError) {
                                        submitText.setText("ثبت آدرس");
                                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                                        startActivityForResult(intent, 11);
                                    }

                                    @Override
                                    public void onResponse(String response) {


                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // Any result other than "before used" counts as
                                            // success: the caller gets result code 1 and this
                                            // screen closes. A "before used" result or an
                                            // unparsable body only restores the label below and
                                            // leaves the form as it is.
                                            if (!jsonObject.getString("result").equals("before used")) {
                                                Toast.makeText(G.context, "آدرس ثبت شد!", Toast.LENGTH_SHORT).show();
                                                Intent intent = new Intent(G.context, BasketActivity.class);
                                                setResult(1, intent);
                                                finish();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // Runs after every parsed or failed response, including
                                        // success, so the button returns to its idle label in each
                                        // case.
                                        submitText.setText("ثبت آدرس");
                                    }
                                };

                            }

                            else {
                                // Without a mahal list, the fixed out-of-area label is sent as
                                // mahal, along with whatever the now-visible postal code field
                                // holds.
                                mahalAddress = AndroidNetworking.post("https:shop.example/w785sf5d/insert_address.php").addBodyParameter("ko", "YOUR_API_KEY")
                                        .addBodyParameter("phone", prefs.getString("phone", ""))
                                        .addBodyParameter("mahal", "خارج از محدوده ویژه")
                                        .addBodyParameter("name", nameEdit.getText().toString())
                                        .addBodyParameter("address", addressEdit.getText().toString())
                                        .addBodyParameter("plak", plakEdit.getText().toString())
                                        .addBodyParameter("kod", postalCodeEdit.getText().toString())
                                        .addBodyParameter("sf5sd5", prefs.getString("9q9qw7t", "") + "")
                                        .build();

                                listener = new StringRequestListener() {
                                    @Override
                                    public void onError(ANError anError) {
                                        submitText.setText("ثبت آدرس");
                                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                                        startActivityForResult(intent, 11);
                                    }

                                    @Override
                                    public void onResponse(String response) {


                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            if (!jsonObject.getString("result").equals("before used")) {
                                                Toast.makeText(G.context, "آدرس ثبت شد!", Toast.LENGTH_SHORT).show();
                                                Intent intent = new Intent(G.context, BasketActivity.class);
                                                setResult(1, intent);
                                                finish();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        submitText.setText("ثبت آدرس");
                                    }
                                };

                            }

                            // The request is sent only once it and its listener have been chosen.
                            // The label stays busy until one of the listener callbacks resets it.
                            mahalAddress.getAsString(listener);


                        } else {
                            // Too short: the name needs at least 3 characters and the address at
                            // least 4. The label is restored so the button works again.
                            submitText.setText("ثبت آدرس");
                            Toast.makeText(G.context, "طول فیلد نام و آدرس خیلی کوتاه است!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The name or address is empty after trimming; the idle label is restored
                        // before the warning so that another tap is accepted.
                        submitText.setText("ثبت آدرس");
                        Toast.makeText(G.context, "فیلد نام و آدرس نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });



        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through back navigation with no setResult call, so the caller gets
                // the default canceled result.
                onBackPressed();
            }
        });
    }





    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 11 (the connection screen) returning result 1 triggers a reload; any other
        // result leaves the form untouched.
        if (requestCode == 11 && resultCode == 1)
            setupViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_address);

        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);



        closeImage = (ImageView) findViewById(R.id.image_toolbar_close_activity_add_address);
        submitLayout = (LinearLayout) findViewById(R.id.linerlayout_addaddress_addaddress);
        nameEdit = (EditText) findViewById(R.id.edittext_name_addaddress);
        addressEdit = (EditText) findViewById(R.id.edittext_address_addaddress);
        plakEdit = (EditText) findViewById(R.id.edittext_plak_addaddress);
        postalCodeEdit = (EditText) findViewById(R.id.edittext_kod_posty);
        submitText = (TextView) findViewById(R.id.textview_addadress);
        mahalLayout = (LinearLayout) findViewById(R.id.linearlayout_selectmahal);
        mahalSpinner = (Spinner) findViewById(R.id.spinner_mahal_add_address);

        // Assumes a mahal list exists until the load proves otherwise, so submits are held back
        // until the spinner has an item.
        mahalSelectable = true;



        setupViews();

    }
}
