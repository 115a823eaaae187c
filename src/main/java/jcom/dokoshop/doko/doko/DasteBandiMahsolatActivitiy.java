/*
 * Builds a tabbed pager of category lists from a server list and opens it on the tab given by the
 * "step1" extra. loadTabs posts the request, shows a non-cancelable progress dialog and wires the
 * toolbar buttons. Its response handler creates one CategoryListFragment per entry, gives each its
 * own step1 value and then selects the starting tab. A network error closes the dialog and opens
 * FailConnectionActivity with request code 11, and a result of 1 from that screen runs loadTabs
 * again; the basket badge is refreshed from "countBasket" on each resume.
 */
package jcom.dokoshop.doko.doko;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DasteBandiMahsolatActivitiy extends AppCompatActivity {
    ViewPager viewPager;
    TabLayout tabLayout;
    TabFragmentAdapter pagerAdapter;
    ImageView  basketButton, backButton;
    TextView basketCount;
    int step;
    ProgressDialog progressDialog;
    SharedPreferences preferences;

    // Groups the digits in threes with commas and converts them to Persian digits.
    private String formatNumber(String string) {
        // Example: "1000000" has 7 digits and 7 % 3 = 1, so it gets 2 commas; "100" has 3 digits,
        // so 3 / 3 - 1 = 0 commas and none is written. Callers pass only non-empty digit strings.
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

        // Walks the output right to left, taking digits from the end of the input and writing a
        // comma after each third digit; for "1000" the writes are 0, 0, 0, ',', 1.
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
     * Called from onCreate and after a successful retry; it needs progressDialog, backButton and
     * basketButton already set.
     */
    private void loadTabs() {
        String urlString = "https:store.example/w785sf5d/read_dokoa.php";
        AndroidNetworking.post(urlString)
                .addBodyParameter("ko", "REPLACE_WITH_KO_KEY")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        // The dialog is not cancelable, so each callback path must dismiss it
                        // itself.
                        progressDialog.dismiss();
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(intent, 11);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            // A new adapter for each response means a retry replaces the tabs
                            // instead of adding to them.
                            pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager());
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String title = jsonObject.getString("name");
                                // Each tab's fragment gets the entry's own step1 value,
                                // independent of the step field.
                                int step1 = jsonObject.getInt("step1");

                                CategoryListFragment fragment = new CategoryListFragment();
                                fragment.setStep(step1);
                                pagerAdapter.addFragment(fragment, title);
                            }
                            viewPager.setAdapter(pagerAdapter);
                            tabLayout.setupWithViewPager(viewPager);
                            // The start tab is picked by position. step must be from 1 to the
                            // number of entries, so step 1 selects the first tab; it is not
                            // matched against the entries' step1 values.
                            tabLayout.getTabAt(step - 1).select();

                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        // Dismissed whether the array parsed or not.
                        progressDialog.dismiss();
                    }
                });

        progressDialog.setTitle("\u0644\u0637\u0641\u0627 \u0635\u0628\u0631 \u06a9\u0646\u064a\u062f...");
        // Non-cancelable, so only the response or error callback closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }


        });
        basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.context, BasketActivity.class);
                startActivity(intent);

            }
        });

    }

    private void updateBasketBadge() {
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

        // Result 1 arrives only when the connection screen got "yes" from the server; loadTabs
        // then shows the dialog again and rebuilds every tab.
        if ((requestCode == 11) && resultCode == 1) {
            loadTabs();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daste_bandi_mahsolat);
        step = 0;
        // Requires an int extra "step1"; a missing key gives 0, which points at no valid tab.
        step = getIntent().getExtras().getInt("step1");

        backButton = (ImageView) findViewById(R.id.image_toolbar_back);
        basketButton = (ImageView) findViewById(R.id.image_toolbar_basket);

        tabLayout = (TabLayout) findViewById(R.id.tablayout_da_ba_ma);
        viewPager = (ViewPager) findViewById(R.id.view_pager_da_ba_ma);
        basketCount = (TextView) findViewById(R.id.textView_count_basket);
        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);
        // Created before loadTabs, which shows it.
        progressDialog = new ProgressDialog(this);
        loadTabs();

    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBasketBadge();

    }
}
