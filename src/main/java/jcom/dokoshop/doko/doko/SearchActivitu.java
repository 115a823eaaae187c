/*
 * Sends the typed query to the server and shows the matching products in a vertical RecyclerView.
 * A click on the search button runs search only while the searching flag is false. It then sets
 * the flag, shows a busy label and the spinner, and sends the query. The reply, an array of
 * product arrays, is flattened into ProductDetail objects and shown through a new ProductAdapter,
 * and the flag and label are reset. On a network error FailConnectionActivity is opened with code
 * 11, and only a result of 1 clears the flag again.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivitu extends AppCompatActivity {
    EditText searchInput;

    TextView searchLabel;

    ImageView searchIcon;
    ProgressBar progressBar;

    SharedPreferences preferences;

    RecyclerView resultsView;

    /**
     * Replaced by a new list on every search, so results from different queries never mix.
     */
    ArrayList<ProductDetail>items ;

    LinearLayout searchButton;
    ImageView closeButton;

    /**
     * Guards against overlapping requests. It is set on click and cleared in onResponse or after
     * the connection screen returns 1.
     */
    boolean searching;

    private void search() {

        // A fresh list per call means an earlier adapter keeps its own list untouched.
        items = new ArrayList<>();

        AndroidNetworking.post("https:store.example/w785sf5d/search.php")
                .addBodyParameter("ko", "YOUR_API_KEY")
                .addBodyParameter("input", searchInput.getText()+"")
                .addBodyParameter("shar",preferences.getString("shar","")).build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError error) {

                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        // The flag and busy label are left as they are here, so the button stays
                        // locked until onActivityResult clears the flag.
                        startActivityForResult(intent,11);

                    }

                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONArray jsonArray = new JSONArray(response);

                            // An empty array still reaches the adapter below, so the old results
                            // are replaced by an empty list.
                            if(jsonArray.length() == 0)
                                Toast.makeText(G.context,"نتیجه ای یافت نشد!",Toast.LENGTH_SHORT).show();

                            // The response is an array of product arrays
                            for(int index = 0; index < jsonArray.length();index++) {
                                // Each outer element must itself be an array. For example,
                                // [[a,b],[c]] gives three rows in order a, b, c.
                                JSONArray itemsArray = jsonArray.getJSONArray(index);

                                for(int i = 0;i < itemsArray.length();i++) {
                                    JSONObject item = itemsArray.getJSONObject(i);

                                    ProductDetail productItem = new ProductDetail();

                                    productItem.setId(item.getInt("id"));
                                    productItem.setPic(item.getString("pic"));
                                    productItem.setCount(item.getInt("tadad"));
                                    productItem.setTitle(item.getString("title"));
                                    productItem.setPrice(item.getInt("price"));
                                    productItem.setBazarPrice(item.getInt("bprice"));

                                    items.add(productItem);
                                }
                            }

                            // A new adapter per reply, built on the list filled above.
                            ProductAdapter adapter = new ProductAdapter(items);
                            resultsView.setAdapter(adapter);

                        } catch (JSONException e) {
                            // A parse failure skips the adapter, so the previous results stay on
                            // screen.
                            e.printStackTrace();
                        }
                        // Any answer, read or not, frees the search button.
                        progressBar.setVisibility(View.INVISIBLE);
                        searching = false;
                        searchLabel.setText("جستو جو");
                        searchIcon.setVisibility(View.VISIBLE);

                    }
                });
    }

    private void setupListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made while a request is pending do nothing.
                if(!searching) {

                    searching = true;
                    searchLabel.setText("لطفا صبر کنيد..");
                    searchIcon.setVisibility(View.GONE);

                    search();
                    progressBar.setVisibility(View.VISIBLE);

                }
            }
        });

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
                // The failed request never reset the flag, so it is cleared here. setupListeners
                // only reattaches listeners and does not search again.
                searching = false;
                setupListeners();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Starts idle, so the first tap is always accepted.
        searching = false;
        searchInput = (EditText)findViewById(R.id.edittext_search_search);
        searchLabel = (TextView)findViewById(R.id.textview_searchbuttom_searc);
        progressBar = (ProgressBar)findViewById(R.id.progressBar_search1_search);

        resultsView = (RecyclerView)findViewById(R.id.recyclerview_search);
        searchIcon = (ImageView)findViewById(R.id.imageview_search);
        resultsView.setLayoutManager(new LinearLayoutManager(G.context,LinearLayoutManager.VERTICAL,false));

        searchButton = (LinearLayout)findViewById(R.id.linerlayout_search_search);

        closeButton = (ImageView)findViewById(R.id.image_toolbar_close);

        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);

        setupListeners();
    }
}
