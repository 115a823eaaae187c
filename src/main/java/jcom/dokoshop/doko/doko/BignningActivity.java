/*
 * Runs the start-up sequence before MainActivity opens. If no city or province is saved in the
 * default preferences, it shows a province spinner, fetches that province's cities into a second
 * spinner, and saves the city when the next layout is tapped. It then chains six POST requests,
 * each started from the previous one's success callback, filling static JSON strings on
 * MainActivity: slider, dokoa, purchase products, banners, new products and the version check. It
 * ends with a basket-count request and opens MainActivity. Any network error opens
 * FailConnectionActivity with request code 11, and result code 1 from it restarts the sequence
 * through loadSetup().
 */
package jcom.dokoshop.doko.doko;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BignningActivity extends AppCompatActivity {
    LinearLayout nextLayout;
    LinearLayout mahalLayout;
    /**
     * Created in every loadSetup() call, so it is non-null by the time onBackPressed() reads it;
     * it is only shown while the city list is loading.
     */
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    SharedPreferences preferences;
    /**
     * Kept as a field so the update button's click handler can reach the same builder after
     * checkVersion() has built and shown it.
     */
    AlertDialog.Builder dialog;
    /**
     * Holds the update address from the version response; it stays the empty string set in
     * onCreate unless the server reports a newer version.
     */
    String address;

    String sliderUrl = "https:store.example/w785sf5d/read_slider.php";
    String dokoaUrl = "https:store.example/w785sf5d/read_dokoa.php";

    /**
     * City picked in the city spinner; saved under "shar" only when the next layout is tapped, not
     * on each selection.
     */
    private String selectedShar;
    /**
     * Province number from 1 to 31, following the order of the ostan array in loadSetup(); 0 means
     * none chosen.
     */
    private int selectedOstan;

    /**
     * Turns a province name into its position in the spinner list, counting from 1. The first name
     * gives 1 and the last gives 31. A name outside the list returns early, so neither the field
     * nor the stored "ostan" value changes.
     */
    private void saveOstan(String ostan) {
        if (ostan.equals("آذربایجان شرقی"))
            selectedOstan = 1;
        else if (ostan.equals("آذربایجان غربی"))
            selectedOstan = 2;
        else if (ostan.equals("اردبیل"))
            selectedOstan = 3;
        else if (ostan.equals("اصفهان"))
            selectedOstan = 4;
        else if (ostan.equals("البرز"))
            selectedOstan = 5;
        else if (ostan.equals("ایلام"))
            selectedOstan = 6;
        else if (ostan.equals("بوشهر"))
            selectedOstan = 7;
        else if (ostan.equals("تهران"))
            selectedOstan = 8;
        else if (ostan.equals("چهارمحال و بختیاری"))
            selectedOstan = 9;
        else if (ostan.equals("خراسان جنوبی"))
            selectedOstan = 10;
        else if (ostan.equals("خراسان رضوی"))
            selectedOstan = 11;
        else if (ostan.equals("خراسان شمالی"))
            selectedOstan = 12;
        else if (ostan.equals("خوزستان"))
            selectedOstan = 13;
        else if (ostan.equals("زنجان"))
            selectedOstan = 14;
        else if (ostan.equals("سمنان"))
            selectedOstan = 15;
        else if (ostan.equals("سیستان و بلوچستان"))
            selectedOstan = 16;
        else if (ostan.equals("فارس"))
            selectedOstan = 17;
        else if (ostan.equals("قزوین"))
            selectedOstan = 18;
        else if (ostan.equals("قم"))
            selectedOstan = 19;
        else if (ostan.equals("کردستان"))
            selectedOstan = 20;
        else if (ostan.equals("کرمان"))
            selectedOstan = 21;
        else if (ostan.equals("کرمانشاه"))
            selectedOstan = 22;
        else if (ostan.equals("کهگیلویه و بویراحمد"))
            selectedOstan = 23;
        else if (ostan.equals("گلستان"))
            selectedOstan = 24;
        else if (ostan.equals("گیلان"))
            selectedOstan = 25;
        else if (ostan.equals("لرستان"))
            selectedOstan = 26;
        else if (ostan.equals("مازندران"))
            selectedOstan = 27;
        else if (ostan.equals("مرکزی"))
            selectedOstan = 28;
        else if (ostan.equals("هرمزگان"))
            selectedOstan = 29;
        else if (ostan.equals("همدان"))
            selectedOstan = 30;
        else if (ostan.equals("یزد"))
            selectedOstan = 31;
        else
            return;

        // Writes synchronously, so the city request started right after this call reads the new
        // "ostan" value from preferences.
        SharedPreferences.Editor editor=preferences.edit();
        editor.putInt("ostan", selectedOstan);
        editor.commit();
    }

    /**
     * Replaces the city spinner's adapter with the names just fetched. Each call installs a fresh
     * listener, so only the newest list updates selectedShar.
     */
    private void showSharSpinner(String[] shar){
        ArrayAdapter<String> shars = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,shar);
        final Spinner sharSpinner = (Spinner)findViewById(R.id.spinner_shar_add_address);
        sharSpinner.setAdapter(shars);

        sharSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Records only the text of the chosen city; nothing is saved until the next layout
                // is tapped.
                String selectedSp = sharSpinner.getItemAtPosition(position).toString();
                selectedShar = selectedSp;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Decides between first-run setup and the direct data chain. Both "shar" and "ostan" must be
     * set to skip setup: an empty city or a zero province shows the picker again. The progress
     * dialog is rebuilt on every call, including the retry after a failed connection.
     */
    private void loadSetup() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("در حال بارگذاری...");
        progressDialog.setMessage("لطفا منتظر بمانید...");
        // Example: a saved city with "ostan" still 0, the default, fails this check, so the picker
        // is shown even though a city exists.
        if(preferences.getString("shar", "").equals("") || preferences.getInt("ostan", 0) == 0){
            mahalLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);

            // The order of these names must match the numbers in saveOstan(), because the chosen
            // name is turned into its number there.
            String[] ostan = {"آذربایجان شرقی","آذربایجان غربی","اردبیل","اصفهان", "البرز", "ایلام", "بوشهر", "تهران",
                    "چهارمحال و بختیاری", "خراسان جنوبی", "خراسان رضوی", "خراسان شمالی", "خوزستان", "زنجان",
                    "سمنان", "سیستان و بلوچستان", "فارس", "قزوین", "قم", "کردستان", "کرمان", "کرمانشاه",
                    "کهگیلویه و بویراحمد", "گلستان", "گیلان", "لرستان", "مازندران", "مرکزی",
                    "هرمزگان", "همدان", "یزد"};
            ArrayAdapter<String> ostans = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,ostan);
            final Spinner ostanSpinner = (Spinner)findViewById(R.id.spinner_ostan_add_address);
            ostanSpinner.setAdapter(ostans);

            // Android reports the spinner's first selection as soon as it is laid out, so the
            // first province's cities are fetched without any tap.
            ostanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String selectedSp = ostanSpinner.getItemAtPosition(position).toString();
                    // Must run before the request is built, since the "ostan" body parameter is
                    // read back from preferences rather than taken from the selected item.
                    saveOstan(selectedSp);
                    // Requests the cities of the saved province; the response is expected to be a
                    // JSON array of objects, each with a "shar" field.
                    AndroidNetworking.post("https:store.example/w785sf5d/read_shar.php")
                            .addBodyParameter("ko", "YOUR_API_KEY")
                            .addBodyParameter("ostan", "" + preferences.getInt("ostan", 0))
                            .build()
                            .getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    // The dialog is dismissed whether or not parsing succeeds; on
                                    // a JSON error the city spinner keeps its previous list.
                                    progressDialog.dismiss();
                                    try {
                                        JSONArray responseArray = new JSONArray(response);
                                        // The array is sized from the response length, so an empty
                                        // response gives an empty spinner and selectedShar keeps
                                        // its last value.
                                        String[] shar = new String[responseArray.length()];
                                        JSONObject shars;
                                        for (int i=0; i<responseArray.length(); i++) {
                                            shars = responseArray.getJSONObject(i);
                                            shar[i] = shars.getString("shar");
                                        }
                                        showSharSpinner(shar);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                @Override
                                public void onError(ANError error) {
                                    // The same request code 11 is used by every failure, so
                                    // onActivityResult() cannot tell which step failed and always
                                    // restarts from loadSetup().
                                    progressDialog.dismiss();
                                    Intent i = new Intent(G.context, FailConnectionActivity.class);
                                    startActivityForResult(i, 11);
                                }
                            });
                    // Non-cancelable, so the user cannot dismiss the dialog or pick another
                    // province until the city request returns.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            nextLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If no city was ever selected, selectedShar is still the empty string from
                    // onCreate, and it is saved as such; the city-dependent requests then send an
                    // empty "shar", and the next loadSetup() shows the picker again.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("shar", selectedShar);
                    editor.commit();

                    // Hides the picker and shows the progress bar while the data chain runs.
                    mahalLayout.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    loadSlider();
                }
            });
        }
        else {
            // Setup was already completed earlier, so the picker stays hidden and the data chain
            // starts at once.
            loadSlider();
        }
    }

    // The start-up data is loaded one request after another, ending in checkVersion()
    private void loadSlider() {
        AndroidNetworking.post(sliderUrl)
                .addBodyParameter("ko","YOUR_API_KEY")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // The raw response is stored unparsed; MainActivity reads these static
                        // fields after this activity starts it.
                        MainActivity.sliderItemsJson = response;
                        loadDokoa();
                    }
                    @Override
                    public void onError(ANError error) {
                        Intent i = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(i, 11);
                    }
                });
    }
    private void loadDokoa() {
        AndroidNetworking.post(dokoaUrl)
                .addBodyParameter("ko","YOUR_API_KEY")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // Stored before the next request starts, so each field is filled by the
                        // time goToMainActivity() runs.
                        MainActivity.headerImagesJson = response;
                        loadPurchaseProducts();
                    }
                    @Override
                    public void onError(ANError error) {
                        Intent i = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(i, 11);
                    }
                });
    }
    private void loadPurchaseProducts() {
        AndroidNetworking.post("https:store.example/w785sf5d/read_mahsolat_purfrosh.php")
                .addBodyParameter("ko","YOUR_API_KEY")
                .addBodyParameter("shar",preferences.getString("shar", ""))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // A failure anywhere in the chain leaves the earlier fields filled and the
                        // later ones untouched until the retry runs the chain again from the
                        // start.
                        MainActivity.purchaseProductsJson = response;
                        loadBanners();
                    }
                    @Override
                    public void onError(ANError error) {
                        Intent i = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(i, 11);
                    }
                });
    }
    private void loadBanners() {
        AndroidNetworking.post("https:store.example/w785sf5d/read_baners.php")
                .addBodyParameter("ko","YOUR_API_KEY")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        // The banner request sends no city, unlike the two product requests around
                        // it.
                        MainActivity.bannerStepsJson = response;
                        loadNewProducts();
                    }
                    @Override
                    public void onError(ANError error) {
                        Intent i = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(i, 11);
                    }
                });
    }
    private void loadNewProducts() {
        AndroidNetworking.post("https:store.example/w785sf5d/read_mahsolat_new.php")
                .addBodyParameter("ko","YOUR_API_KEY")
                .addBodyParameter("shar",preferences.getString("shar", ""))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        MainActivity.newProductsJson = response;
                        checkVersion();
                    }
                    @Override
                    public void onError(ANError error) {
                        Intent i = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(i, 11);
                    }
                });
    }
    /**
     * Expects a JSON object with an int "verjen" and, when that is above 1, a string "address".
     * Any JSON problem is printed and the app moves on to goToMainActivity() rather than blocking.
     */
    private void checkVersion(){
        AndroidNetworking.post("https:store.example/w785sf5d/check.php")
                .addBodyParameter("ko", "YOUR_API_KEY")
                .addBodyParameter("phone", preferences.getString("phone", ""))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject object = new JSONObject(response);
                            int version = object.getInt("verjen");
                            // A server version above 1 means an update is available
                            if(1 < version) {
                                // Read only in the update branch, so a response without "address"
                                // but with "verjen" at 1 or below still parses.
                                address = object.getString("address");
                                dialog = new AlertDialog.Builder(BignningActivity.this)
                                        .setIcon(android.R.drawable.btn_dialog)
                                        .setMessage("آپدیت جدید نرم افزار موجود است!")
                                        .setPositiveButton("آپدیت کن ", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                // Opens the update address in whatever app handles
                                                // ACTION_VIEW for that URI, then continues to
                                                // MainActivity without waiting for the user to
                                                // return.
                                                String url = address;
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse(url));
                                                startActivity(i);
                                                dialog.setCancelable(true);
                                                goToMainActivity();
                                            }
                                        });
                                // Non-cancelable, so the dialog's only exit is the update button;
                                // there is no way to skip the update and stay in the app.
                                dialog.setCancelable(false);
                                dialog.create().show();
                            } else {
                                goToMainActivity();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            goToMainActivity();
                        }
                    }
                    @Override
                    public void onError(ANError error) {
                        Intent i = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(i, 11);
                    }
                });
    }

    private void goToMainActivity() {
        // With no saved phone, there is no basket to ask for, so the basket count is reset to 0
        // and MainActivity opens at once.
        if(preferences.getString("phone", "").equals("")){
            preferences = PreferenceManager.getDefaultSharedPreferences(G.context);
            SharedPreferences.Editor editor=preferences.edit();
            editor.putInt("countBasket", 0);
            editor.commit();

            startActivity(new Intent(G.context, MainActivity.class));
            finish();
        }
        else {
            // Asks for the basket of the saved phone number in the saved city; MainActivity opens
            // only after the count is stored or reset.
            AndroidNetworking.post("https:store.example/w785sf5d/read_basket.php")
                    .addBodyParameter("ko", "YOUR_API_KEY")
                    .addBodyParameter("phone", preferences.getString("phone", ""))
                    .addBodyParameter("shar", preferences.getString("shar", ""))
                    .build()
                    .getAsString(new StringRequestListener() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONArray jsonArray = new JSONArray(response);
                                int count = 0;
                                // The loop counts one per element, so count equals the array
                                // length before the subtraction. Example: a three-element response
                                // stores 2 under "countBasket".
                                for(int i=0; i<jsonArray.length(); i++)
                                    count++;

                                count = count - 1;
                                preferences = PreferenceManager.getDefaultSharedPreferences(G.context);
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.putInt("countBasket",count);
                                editor.commit();
                            } catch (JSONException e) {
                                e.printStackTrace();

                                // A response that is not a JSON array resets the count to 0
                                // instead of keeping an old value.
                                preferences = PreferenceManager.getDefaultSharedPreferences(G.context);
                                SharedPreferences.Editor editor=preferences.edit();
                                editor.putInt("countBasket", 0);
                                editor.commit();
                            }
                            // finish() removes this activity, so Back from MainActivity does not
                            // return to the start-up screen.
                            Intent i = new Intent(G.context, MainActivity.class);
                            startActivity(i);
                            finish();
                        }
                        @Override
                        public void onError(ANError error) {
                            // A failed basket request sends the user to FailConnectionActivity,
                            // and a successful retry runs every step again from loadSetup().
                            Intent i = new Intent(G.context, FailConnectionActivity.class);
                            startActivityForResult(i, 11);
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 restarts; any other result leaves this activity idle, with the dialog
        // or progress bar as it was.
        if (requestCode == 11 && resultCode == 1){
            loadSetup();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the city list is loading, so the activity cannot close in the
        // middle of that request.
        if(progressDialog.isShowing())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginning);
        // Preferences must be assigned before loadSetup(), which reads "shar" and "ostan" straight
        // away.
        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);

        nextLayout = (LinearLayout)findViewById(R.id.linearlayout_next_beginning);
        mahalLayout = (LinearLayout)findViewById(R.id.linearlayout_mahal_bignning);
        progressBar = (ProgressBar)findViewById(R.id.progressbar_bignning_activity);

        // Starting with an empty city and province 0 matches the values loadSetup() treats as "not
        // chosen".
        selectedShar = "";
        selectedOstan = 0;
        address = "";

        loadSetup();
    }
}
