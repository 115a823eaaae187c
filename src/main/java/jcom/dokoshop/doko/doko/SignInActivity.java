/*
 * Logs in with a phone and password. Both are posted to the user_signin endpoint together with a
 * freshly generated random token. On a "yes" result the token is stored under "9q9qw7t" and the
 * phone under "phone", the basket size is fetched into "countBasket", and the activity finishes
 * with result 1. Registering goes through SignActivity under request code 3; when it returns
 * result 1, its "phone" extra takes the same save-and-fetch path. Connection failures open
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
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity {

    EditText phoneEdit, passEdit;
    LinearLayout loginLayout;
    TextView signButton;
    ImageView backButton;

    ProgressDialog progressDialog;

    SharedPreferences prefs;

    /**
     * Attaches all click handlers. It is called from onCreate and again after a connection retry.
     */
    private void setupListeners(){
        phoneEdit.setFocusableInTouchMode(true);
        phoneEdit.requestFocus();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The registration result comes back in onActivityResult under request code 3.
                Intent intent = new Intent(G.context, SignActivity.class);
                startActivityForResult(intent, 3);
            }
        });

        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields must hold something other than whitespace. The trimmed values are
                // used only for this check; the untrimmed text is what gets posted.
                if (!passEdit.getText().toString().trim().equals("") && !phoneEdit.getText().toString().trim().equals("")) {
                    final SecureRandom r = new SecureRandom();
                    // Each part is nextInt(999999999) + 100000000, which lies between 100000000
                    // and 1099999998, so 9 or 10 digits. For example, nextInt returning 5 gives
                    // "100000005", and returning 999999998 gives "1099999998". The joined token
                    // has 18 to 20 digits.
                    String str1 = "" + (r.nextInt(999999999) + 100000000);
                    String str2 = "" + (r.nextInt(999999999) + 100000000);
                    // Declared final so the response callback can store the same token that was
                    // sent.
                    final String str = str1 + str2;

                    AndroidNetworking.post("https:shop.example/" + "w785sf5d" + "/user_signin.php")
                            .addBodyParameter("ko","YOUR_API_KEY")
                            .addBodyParameter("pass", passEdit.getText().toString())
                            .addBodyParameter("phone", phoneEdit.getText().toString())
                            .addBodyParameter("sf5sd5", str)
                            .build()
                            .getAsString(new StringRequestListener() {
                                @Override
                                public void onResponse(String response) {
                                    // Defaults to "0", so a parse failure falls into the else
                                    // branch and shows the wrong-credentials toast instead of
                                    // leaving the dialog up.
                                    String result = "0";
                                    try {
                                        JSONObject obj = new JSONObject(response);
                                        result = obj.getString("result");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (result.equals("yes")){
                                        progressDialog.dismiss();

                                        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // Stores the token sent with this request, under the same
                                        // key TaedActivity writes.
                                        editor.putString("9q9qw7t", str);
                                        editor.commit();

                                        // Saved from the field's text, which loadBasketCount then
                                        // posts as the phone.
                                        saveLoginPhone(phoneEdit.getText().toString());
                                    }else {
                                        progressDialog.dismiss();
                                        Toast.makeText(G.context, "کد کاربري يا رمز ورود اشتباه است", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onError(ANError anError) {
                                    progressDialog.dismiss();
                                    Intent intent = new Intent(G.context, FailConnectionActivity.class);
                                    startActivityForResult(intent, 11);
                                }
                            });
                    // Shown after the request is queued. setCancelable(false) keeps back presses
                    // and outside taps from dismissing it while waiting.
                    progressDialog.setTitle("لطفا صبر کنيد...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }else {
                    Toast.makeText(G.context, "فیلد شماره تلفن و رمز عبور نمی تواند خالی باشد!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * commit writes synchronously, so the read of "phone" inside loadBasketCount sees the new
     * value.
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
     * Sends the saved "phone" and "shar" preferences. Any response, parseable or not, ends in
     * returnToMain, while a network error opens the retry screen instead.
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
                            // The stored count is the array length minus one: a five-element array
                            // stores 4.
                            count--;

                            prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("countBasket", count);
                            editor.commit();
                        }catch (JSONException e){
                            e.printStackTrace();
                            prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
                            SharedPreferences.Editor editor = prefs.edit();
                            // A malformed response stores 0, so the preference always holds a
                            // number afterwards.
                            editor.putInt("countBasket", 0);
                            editor.commit();
                        }

                        returnToMain();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(intent, 11);
                    }
                });
    }
    /**
     * Only the last setResult before finish reaches the caller, so the result is code 1 with
     * intentMahsol, which carries no extras here.
     */
    private void returnToMain(){
        setResult(1, new Intent(G.context, MainActivity.class));

        Intent intentMahsol = new Intent(G.context, MahsolActivity.class);
        setResult(1, intentMahsol);

        Intent intentAdvice = new Intent(G.context, AdviceActivity.class);
        setResult(1, intentMahsol);

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && resultCode == 1) {
            // SignActivity returns result 1 with the registered phone under "phone", and it is
            // saved here the same way as a direct login.
            saveLoginPhone(data.getExtras().getString("phone"));
        }
        if (requestCode == 11 && resultCode == 1) {
            setupListeners();
        }
    }

    @Override
    public void onBackPressed() {
        // If a request is in flight, the activity is finished before the default back handling
        // runs.
        if (progressDialog.isShowing()){
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        progressDialog = new ProgressDialog(this);

        signButton = findViewById(R.id.textview_activitysignin_sign);
        backButton = findViewById(R.id.image_toolbar_back_signin);
        loginLayout = findViewById(R.id.linerlayout_activitysignin_down);
        passEdit = findViewById(R.id.edittext_activitysignin_pass);
        phoneEdit = findViewById(R.id.edittext_activitysignin_phone);

        setupListeners();
    }
}
