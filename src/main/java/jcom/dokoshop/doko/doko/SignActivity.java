/*
 * Registers a new phone number. The typed number is checked locally and posted to the user_sign
 * endpoint; on acceptance TaedActivity is opened to verify a code. When TaedActivity returns the
 * phone with result 1, the phone is saved to the "phone" preference and the basket count is
 * fetched and stored as "countBasket". The activity then finishes with result 1 carrying the
 * phone, which SignInActivity reads under request code 3. Network failures open
 * FailConnectionActivity under request code 11, and a result of 1 from it reattaches the
 * listeners.
 */
package jcom.dokoshop.doko.doko;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends AppCompatActivity {

    ImageView backButton;
    EditText phoneEdit;
    LinearLayout downLayout;

    /**
     * Created in onCreate. Every request path dismisses it, and onBackPressed checks whether it is
     * showing.
     */
    ProgressDialog progressDialog;

    SharedPreferences prefs;

    /**
     * Called only after TaedActivity confirms the number. commit writes synchronously, so
     * loadBasketCount, which reads "phone" back from preferences, sees the new value.
     */
    private void saveLoginPhone(String phone){
        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("phone", phone);
        editor.commit();
        loadBasketCount();
        Toast.makeText(G.context, "ورود با موفقیت انجام شد!", Toast.LENGTH_SHORT).show();
    }
    /**
     * Attaches the click handlers. It runs from onCreate and again after a connection retry,
     * replacing the earlier listeners.
     */
    private void setupListeners(){
        phoneEdit.setFocusableInTouchMode(true);
        phoneEdit.requestFocus();

        downLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepts exactly 11 characters starting with 0 then 9: 09123456789 passes, while
                // 9123456789 (10 characters) or 08123456789 fails. The length test comes first, so
                // charAt(1) is only reached on 11-character input.
                if (phoneEdit.length() == 11 && (phoneEdit.getText().toString().charAt(0) == '0') && (phoneEdit.getText().toString().charAt(1) == '9')){
                    // getAsString returns at once, so the dialog set up after this call is shown
                    // while the request is pending.
                    AndroidNetworking.post("https:shop.example/"+ "w785sf5d" + "/user_sign.php")
                            .addBodyParameter("ko","YOUR_API_KEY")
                            .addBodyParameter("phone", phoneEdit.getText().toString())
                            .addBodyParameter("pass", "000000")
                            .build()
                            .getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject obj = new JSONObject(response);
                                        String result = obj.getString("result");

                                        // A response without a "result" key throws JSONException
                                        // and ends in the catch, which only dismisses the dialog.
                                        handleResult(result);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        progressDialog.dismiss();
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    progressDialog.dismiss();
                                    Intent intent = new Intent(G.context, FailConnectionActivity.class);
                                    startActivityForResult(intent, 11);
                                }
                            });
                    progressDialog.setTitle("لطفا صبر کنید...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }else if (phoneEdit.length() == 0){
                    Toast.makeText(G.context, "فیلد شماره تلفن نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(G.context, "شماره تلفن وارد شده صحیح نمی باشد!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
                finish();
            }
        });
    }

    /**
     * Posts the stored "phone" and "shar" preferences and saves the size of the server's basket
     * array as "countBasket". It then calls returnToMain on any response; an unparseable response
     * stores 0.
     */
    private void loadBasketCount(){
        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
        AndroidNetworking.post("https:shop.example/"+ "w785sf5d" + "/read_basket.php")
                .addBodyParameter("ko","YOUR_API_KEY")
                .addBodyParameter("phone", prefs.getString("phone", ""))
                .addBodyParameter("shar", prefs.getString("shar", ""))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            int count = 0;
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++){
                                count++;
                            }
                            // The stored value is the element count minus one: a three-element
                            // array stores 2.
                            count--;

                            prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("countBasket", count);
                            editor.commit();
                        }catch (JSONException e){
                            e.printStackTrace();
                            prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("countBasket", 0);
                            editor.commit();
                        }

                        // Runs after either branch, so the activity closes even when the response
                        // could not be parsed.
                        returnToMain();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        // On a network error returnToMain is not called, and the activity stays
                        // open waiting for the request-code-11 result.
                        startActivityForResult(intent, 11);
                    }
                });
    }
    /**
     * Each setResult replaces the previous one. The caller therefore receives result code 1 with
     * intentMahsol, whose "phone" extra SignInActivity reads under request code 3.
     */
    private void returnToMain(){
        setResult(1, new Intent(G.context, MainActivity.class));

        Intent intentMahsol = new Intent(G.context, MahsolActivity.class);
        // prefs here is the field set in loadBasketCount, so it holds the phone just saved.
        intentMahsol.putExtra("phone", prefs.getString("phone", ""));
        setResult(1, intentMahsol);

        Intent intentAdvice = new Intent(G.context, AdviceActivity.class);
        setResult(1, intentMahsol);

        finish();
    }

    /**
     * Handles the user_sign result. "yes" moves on to code verification in TaedActivity under
     * request code 78, passing the typed phone. "before used" reports the number as already
     * registered.
     */
    void handleResult(String result){
        if (result.equals("yes")) {
            progressDialog.dismiss();
            Intent intent = new Intent(G.context, TaedActivity.class);
            intent.putExtra("phone", phoneEdit.getText().toString());
            startActivityForResult(intent, 78);
        } else if (result.equals("before used")) {
            Toast.makeText(G.context, "این شماره قبلا به ثبت رسیده است!", Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // TaedActivity returns result 1 with the verified phone in its "phone" extra.
        if (requestCode == 78 && resultCode == 1) {
            saveLoginPhone(data.getExtras().getString("phone"));
        }

        if (requestCode == 11 && resultCode == 1) {
            setupListeners();
        }
    }

    @Override
    public void onBackPressed() {
        // While a request is pending, the activity is finished before the default back handling
        // runs.
        if (progressDialog.isShowing()){
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        progressDialog = new ProgressDialog(this);

        backButton = findViewById(R.id.image_toolbar_back_sign);
        phoneEdit = findViewById(R.id.edittext_activitysign_phone);
        downLayout = findViewById(R.id.linerlayout_activitysign_down);

        setupListeners();
    }
}
