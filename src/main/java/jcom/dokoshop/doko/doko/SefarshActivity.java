/*
 * Loads the user's orders from the server and lists them as numbered rows in ordersLayout.
 * loadOrders clears the list, shows the spinner and posts the stored phone and a second stored
 * value. A status object with "no data" reveals the empty layout, and an array reply is turned
 * into one SearchItemView row per order. A network error opens FailConnectionActivity with code
 * 11, and a result of 1 runs loadOrders again.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SefarshActivity extends AppCompatActivity {

    LinearLayout ordersLayout;
    LinearLayout emptyLayout;

    SharedPreferences preferences;

    ProgressBar progressBar;

    ImageView closeButton;

    /**
     * Builds one SearchItemView, fills its three text views and appends it, so rows appear in call
     * order.
     */
    private void addRow( String itemNum,String price, String title) {

        SearchItemView itemView = new SearchItemView(G.context);

        itemView.numView.setText(itemNum);
        itemView.priceView.setText(price);
        itemView.titleView.setText(title);

        ordersLayout.addView(itemView);

    }

    private void loadOrders() {

        // Clearing first keeps a reload after a connection retry from duplicating rows.
        ordersLayout.removeAllViews();

        if(progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);

        AndroidNetworking.post("https:store.example/w785sf5d/read_sefarsh.php")
                .addBodyParameter("ko", "YOUR_API_KEY")
                .addBodyParameter("phone", preferences.getString("phone", ""))
                .addBodyParameter("sf5sd5",preferences.getString("9q9qw7t","")).build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        ordersLayout.removeAllViews();
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(intent,11);

                    }

                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // Any other status string leaves the list empty without showing the
                            // empty layout.
                            if (jsonObject.getString("result").equals("no data")) {
                                ordersLayout.removeAllViews();
                                emptyLayout.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();

                            // Not a status object: the response is the array of orders
                            try {
                                JSONArray jsonArray = new JSONArray(response);

                                // Numbers rows from 1, so three orders get "1", "2" and "3", each
                                // with its "vazit" and "title" fields.
                                for(int i = 0; i< jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    addRow(""+(i+1),object.getString("vazit"),object.getString("title"));
                                }

                            } catch (JSONException e1) {
                                e1.printStackTrace();

                                // A bad entry partway through removes the rows already added, so a
                                // half-built list is never shown.
                                ordersLayout.removeAllViews();
                            }

                        }

                        // Runs after every reply, parsed or not; on a network error the spinner
                        // stays up until the reload.
                        if(progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                    }
                });

        // Attached on each load, which replaces the earlier listener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 11) {
            if(resultCode == 1) {
                // Only a result of 1 from the connection screen triggers a reload.
                loadOrders();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sefarsh);

        ordersLayout = (LinearLayout)findViewById(R.id.linearlayout_sefarashat);
        emptyLayout = (LinearLayout)findViewById(R.id.linearlayout_empty_basket);

        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);

        progressBar = (ProgressBar)findViewById(R.id.progressbar_bignning_activity);

        closeButton = (ImageView)findViewById(R.id.image_toolbar_close);

        loadOrders();
    }

}
