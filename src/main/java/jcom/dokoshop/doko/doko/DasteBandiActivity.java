/*
 * Shows the subcategories of one category step (the "step2" extra) and two horizontal product
 * lists for it, all loaded from the server by a chain of POST requests. loadCategories fills the
 * row list and then calls loadPurfroshProducts, whose response handler calls loadNewProducts, so
 * the three requests run one after another and each starts only after the previous answer has been
 * handled. A network error in any of them opens FailConnectionActivity with request code 11, and
 * when that screen returns result 1, onActivityResult restarts the chain from loadCategories. The
 * basket badge is redrawn from the shared "countBasket" preference on every resume.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DasteBandiActivity extends AppCompatActivity {
    TextView basketCount;
    ImageView backButton, basketButton;
    SharedPreferences preferences;
    String[] titles;
    /**
     * recyclerView and products are reassigned by each product loader; the loaders never overlap
     * because the second starts only from the first one's response handler.
     */
    RecyclerView recyclerView;
    ArrayList<ProductDetail> products;
    int step;
    ProgressBar progressBar;

    // Groups the digits in threes with commas and converts them to Persian digits.
    private String formatNumber(String string) {
        // A length that is an exact multiple of three needs one comma fewer, so no comma lands
        // before the first digit. Example: "1234567" has 7 digits and 7 % 3 = 1, so it gets 2
        // commas and a 9-char result "1,234,567"; "123456" gets 6 / 3 - 1 = 1 comma, giving
        // "123,456". Callers pass a non-empty string of ASCII digits.
        int commaCount;
        if (string.length() % 3 == 0)
            commaCount = (string.length() / 3) - 1;
        else
            commaCount = (string.length() / 3);

        int counter2 = 0, counter = 0;
        char digits[] = new char[string.length()];
        string.getChars(0, string.length(), digits, 0);
        char newChArray[] = new char[string.length() + commaCount];
        String returnstring = "";
        boolean neddComma = false;

        // Fills the output from the right end, and every third digit placed sets neddComma so the
        // next slot to the left gets a comma. With "123456" the slots from the right take 6, 5, 4,
        // then ',', then 3, 2, 1; the flag set after the sixth digit is never used because the
        // loop ends.
        for (int i = 1; i <= string.length() + commaCount; i++) {
            if (neddComma == true) {
                newChArray[newChArray.length - i] = ',';
                neddComma = false;
            } else {
                counter++;
                if (counter % 3 == 0) {
                    counter2++;
                    newChArray[newChArray.length - i] = digits[digits.length - counter2];
                    neddComma = true;
                } else {
                    counter2++;
                    newChArray[newChArray.length - i] = digits[digits.length - counter2];
                    neddComma = false;
                }
            }

        }
        // Characters other than ASCII digits, such as the commas, are copied unchanged.
        for (int i = 0; i < newChArray.length; i++) {
            if (newChArray[i] == '0')
                newChArray[i] = '۰';
            else if (newChArray[i] == '1')
                newChArray[i] = '۱';
            else if (newChArray[i] == '2')
                newChArray[i] = '۲';
            else if (newChArray[i] == '3')
                newChArray[i] = '۳';
            else if (newChArray[i] == '4')
                newChArray[i] = '۴';
            else if (newChArray[i] == '5')
                newChArray[i] = '۵';
            else if (newChArray[i] == '6')
                newChArray[i] = '۶';
            else if (newChArray[i] == '7')
                newChArray[i] = '۷';
            else if (newChArray[i] == '8')
                newChArray[i] = '۸';
            else if (newChArray[i] == '9')
                newChArray[i] = '۹';

            returnstring = returnstring + newChArray[i];


        }
        return returnstring;
    }

    /**
     * Appends one row per call, so the rows appear in the order the server lists them; step3 is
     * stored on the row itself.
     */
    private void addCategoryRow(String title, int step3) {
        SubCategoryView subCategoryView = new SubCategoryView(G.context);
        subCategoryView.titleView.setText(title);
        subCategoryView.step3 = step3;
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linerlayout_da_ba);
        linearLayout.addView(subCategoryView);
    }

    /**
     * Second link of the load chain, called only from the response handler in loadCategories.
     */
    private void loadPurfroshProducts() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_purfrosh_dastebandi);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(G.context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // A fresh list on each call, so a retry does not append to items from an earlier response.
        products = new ArrayList<>();

        String url = "https:store.example/w785sf5d/read_mahsolat_purfrosh_step2.php";
        // Sends the category step and the saved "shar" preference, or an empty string when none is
        // stored.
        AndroidNetworking.post(url)
                .addBodyParameter("ko", "REPLACE_WITH_KO_KEY")
                .addBodyParameter("step2", step + "")
                .addBodyParameter("shar", preferences.getString("shar",""))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        // The chain stops here and loadNewProducts is not reached; only a
                        // successful retry (result 1 for code 11) starts it again from
                        // loadCategories.
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(intent, 11);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response must be a JSON array of objects with id, pic, title,
                            // price, bprice and tadad. A missing key or a non-numeric int field
                            // throws JSONException, which skips setAdapter, so this list shows
                            // nothing.
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                ProductDetail detail = new ProductDetail();

                                detail.setId(jsonObject.getInt("id"));
                                detail.setPic(jsonObject.getString("pic"));
                                detail.setTitle(jsonObject.getString("title"));
                                detail.setPrice(jsonObject.getInt("price"));
                                detail.setBazarPrice(jsonObject.getInt("bprice"));
                                detail.setCount(jsonObject.getInt("tadad"));


                                products.add(detail);


                            }
                            ProductAdapter adapter = new ProductAdapter(products);
                            recyclerView.setAdapter(adapter);


                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        // Outside the try, so the new-products request still runs when this
                        // response fails to parse.
                        loadNewProducts();

                    }
                });
    }

    private void loadNewProducts() {

        // Last link of the chain. It reuses the recyclerView and products fields, which by now
        // already hold the purfrosh list's adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_new_dastebandi);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(G.context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        products = new ArrayList<>();

        String url = "https:store.example/w785sf5d/read_mahsolat_new_step2.php";
        AndroidNetworking.post(url)
                .addBodyParameter("ko", "REPLACE_WITH_KO_KEY")
                .addBodyParameter("step2", step + "")
                .addBodyParameter("shar", preferences.getString("shar",""))

                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(intent, 11);
                    }

                    @Override
                    public void onResponse(String response) {
                        // Same response format as the purfrosh list; on a parse error this list
                        // gets no adapter and nothing further is loaded.
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                ProductDetail detail = new ProductDetail();

                                detail.setId(jsonObject.getInt("id"));
                                detail.setPic(jsonObject.getString("pic"));
                                detail.setTitle(jsonObject.getString("title"));
                                detail.setPrice(jsonObject.getInt("price"));
                                detail.setBazarPrice(jsonObject.getInt("bprice"));
                                detail.setCount(jsonObject.getInt("tadad"));


                                products.add(detail);


                            }
                            ProductAdapter adapter = new ProductAdapter(products);
                            recyclerView.setAdapter(adapter);


                        } catch (JSONException e) {
                            e.printStackTrace();

                        }

                    }
                });
    }

    /**
     * First link of the load chain, called from onCreate and again after a successful retry.
     */
    private void loadCategories() {
        if (progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);
        String url = "https:store.example/w785sf5d/read_daste_bandi.php";
        AndroidNetworking.post(url)
                .addBodyParameter("ko", "REPLACE_WITH_KO_KEY")
                .addBodyParameter("step2", step + "")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(intent, 11);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // A retry loads the rows again: the old ones go first.
                            ((LinearLayout) findViewById(R.id.linerlayout_da_ba)).removeAllViews();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                titles = new String[jsonArray.length()];
                                int step3 = jsonObject.getInt("step3");
                                titles[i] = jsonObject.getString("title");
                                addCategoryRow(titles[i], step3);

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Hidden whether parsing succeeded or not, and before the product requests
                        // start, so the bar covers only the category request.
                        if (progressBar.getVisibility() == View.VISIBLE)
                            progressBar.setVisibility(View.GONE);
                        // Runs even when the category response failed to parse, so the product
                        // lists still load.
                        loadPurfroshProducts();

                    }
                });


        // Set right after the request is queued, not in its callback, so the toolbar works while
        // loading; a retry sets them again, replacing the earlier listeners.
        basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.context, BasketActivity.class);
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }


        });

    }

    private void updateBasketBadge() {
        // Example: a stored count of 1500 shows "1,500" in Persian digits with the full basket
        // icon, while 0 or no stored value hides the badge and shows the empty icon.
        if (preferences.getInt("countBasket", 0) != 0) {
            basketButton.setImageResource(R.mipmap.basketfull);
            basketCount.setVisibility(View.VISIBLE);
            basketCount.setText(formatNumber(preferences.getInt("countBasket", 0) + ""));
        } else {
            basketButton.setImageResource(R.mipmap.basket);
            basketCount.setText("۰");
            basketCount.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 11 is the connection-failure screen started by all three loaders, and result 1 is
        // what it sets after the server answers "yes"; any other result leaves this screen as it
        // is.
        if ((requestCode == 11) && resultCode == 1) {
            loadCategories();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daste_bandi);
        // The activity must be started with an int extra "step2"; a missing key yields 0, while an
        // intent with no extras at all makes getExtras() return null.
        step = getIntent().getExtras().getInt("step2");
        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);

        basketCount = (TextView) findViewById(R.id.textView_count_basket);
        backButton = (ImageView) findViewById(R.id.image_toolbar_back);
        basketButton = (ImageView) findViewById(R.id.image_toolbar_basket);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_bignning_activity);


        // Runs only after all views are bound, since the chain uses progressBar, basketButton and
        // backButton.
        loadCategories();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a count changed while it was hidden shows up
        // again.
        updateBasketBadge();

    }
}
