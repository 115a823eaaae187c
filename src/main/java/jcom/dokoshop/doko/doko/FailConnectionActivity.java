/*
 * Shows a blocking retry screen that the other activities open with request code 11 after a failed
 * request. Tapping the retry area posts to the server's connection check. A JSON answer whose
 * "result" is "yes" sets result code 1 and finishes, which makes the opener reload. Any other
 * answer, a parse failure or a network error brings the retry area back. Back sends the user to
 * the home screen instead of closing this activity, so the back button never produces a result for
 * the opener.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class FailConnectionActivity extends AppCompatActivity {
    ProgressBar progressBar;
    LinearLayout retryLayout;

    /**
     * The spinner replaces the retry button while the check is pending. Any answer but "yes"
     * restores the button.
     */
    private void checkConnection() {
        progressBar.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.INVISIBLE);
        String url = "https:store.example/w785sf5d/connection.php";

        AndroidNetworking.post(url)
                .addBodyParameter("ko", "REPLACE_WITH_KO_KEY")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        // A network failure also shows a short toast, while a non-"yes" answer
                        // restores the retry area without one.
                        progressBar.setVisibility(View.INVISIBLE);
                        retryLayout.setVisibility(View.VISIBLE);
                        Toast.makeText(G.context, "\u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f!", Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            // The answer must be a JSON object with a string "result"; anything
                            // else lands in the catch and falls through to restoring the retry
                            // area.
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("result");
                            if (result.equals("yes")) {
                                returnToMain();
                                // Returning skips restoring the retry area, since the activity is
                                // finishing.
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        retryLayout.setVisibility(View.VISIBLE);

                    }
                });
    }

    private void returnToMain() {
        // Each setResult call replaces the previous one, so the activity ends with code 1 and the
        // last intent as its data; the openers shown here check only the code.
        setResult(1, new Intent(G.context, CategoryListFragment.class));
        setResult(1, new Intent(G.context, BignningActivity.class));
        setResult(1, new Intent(G.context, AdviceActivity.class));
        setResult(1, new Intent(G.context, AddAddressActivity.class));
        setResult(1, new Intent(G.context, BasketActivity.class));
        setResult(1, new Intent(G.context, DasteBandiActivity.class));
        setResult(1, new Intent(G.context, DasteBandiMahsolatActivitiy.class));
        setResult(1, new Intent(G.context, MahsolActivity.class));
        setResult(1, new Intent(G.context, MahsolatActivity.class));
        setResult(1, new Intent(G.context, MainActivity.class));
        setResult(1, new Intent(G.context, ManageAddressActivity.class));
        setResult(1, new Intent(G.context, SearchActivitu.class));
        setResult(1, new Intent(G.context, SelectAdresssActivity.class));
        setResult(1, new Intent(G.context, SignActivity.class));
        setResult(1, new Intent(G.context, SliderActivity.class));

        finish();
    }

    @Override
    public void onBackPressed() {
        // Opens the launcher home screen in a new task instead of calling super, so this activity
        // stays open underneath until a check succeeds.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failconnection);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_faildconnection);
        retryLayout = (LinearLayout) findViewById(R.id.linearlayout_tryagain_faildconnection);
        // Initialises the networking library with the application context before the first retry
        // request.
        AndroidNetworking.initialize(G.context);

        retryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnection();
            }
        });
    }
}
