/*
 * Verifies the code sent for a phone number being registered. The phone arrives in the "phone"
 * extra from SignActivity, and each submit posts it with the typed code and a new random token. On
 * "yes" the token is stored under "9q9qw7t", and the activity finishes with result 1 and the phone
 * in a "phone" extra, which SignActivity handles under request code 78. On "no" a toast reports a
 * wrong code and the user can try again. Network errors open FailConnectionActivity under request
 * code 11.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class TaedActivity extends AppCompatActivity {

    LinearLayout submitLayout;
    EditText codeEdit;

    SharedPreferences prefs;
    ProgressDialog progressDialog;

    /**
     * Re-runs the submit handler, so a retry posts the code field's current text with a newly
     * generated token.
     */
    void retry(){
        submitLayout.callOnClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 1 from the connection-failure screen resends the submission.
        if (requestCode == 11 && resultCode == 1){
            retry();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taed);


        submitLayout = findViewById(R.id.linerlayout_activitytaed_down);
        codeEdit = findViewById(R.id.edittext_activitytaed);


        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
        progressDialog = new ProgressDialog(this);


        // Declared final so the click handler and its callback can use it. The same value is
        // returned to SignActivity on success.
        final String phone = getIntent().getExtras().getString("phone");


        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SecureRandom r=new SecureRandom();
                // Each part is 100000000 plus nextInt(999999999), giving 9 or 10 digits, so the
                // token is 18 to 20 digits long. A fresh token is made on every tap.
                String str1 = "" + (r.nextInt(999999999) + 100000000);
                String str2 = "" + (r.nextInt(999999999) + 100000000);
                final String str = str1 + str2;

                AndroidNetworking.post("https:shop.example/"+ "w785sf5d" + "/9c5q76sr2.php")
                        .addBodyParameter("ko","YOUR_API_KEY")
                        .addBodyParameter("phone", phone)
                        .addBodyParameter("sd45sd", codeEdit.getText().toString())
                        .addBodyParameter("sf5sd5", str)
                        .build()
                        .getAsString(new StringRequestListener() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    if (obj.getString("result").equals("yes")){
                                        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // Stores the token sent with this request, so the saved
                                        // value matches what the server received.
                                        editor.putString("9q9qw7t", str);
                                        editor.commit();

                                        Intent intent = new Intent(G.context, SignActivity.class);
                                        intent.putExtra("phone", phone);
                                        // The intent only carries the phone back, and the caller
                                        // reads its "phone" extra.
                                        setResult(1, intent);
                                        finish();
                                    }else if (obj.getString("result").equals("no")){
                                        Toast.makeText(G.context, "کد وارد شده صحیح نمی باشد!", Toast.LENGTH_SHORT).show();
                                    }

                                    // The dialog is dismissed after "yes", after "no", and after
                                    // any other result value.
                                    progressDialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(G.context, "خطا!", Toast.LENGTH_SHORT).show();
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
                // Shown after the request is queued and kept non-cancelable until a callback
                // dismisses it.
                progressDialog.setTitle("لطفا صبر کنید...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }
}
