/*
 * Shows the product list for the step3 value and title passed in the intent, fetched from one of
 * three server scripts picked by a sort spinner. onCreate binds the views and calls reload, which
 * shows the progress bar, rebuilds the spinner and wires the toolbar buttons. The spinner's
 * selection callback is the only place a request is made; each response is parsed into a fresh
 * ProductInfo list and handed to a new ProductGridAdapter. A failed request opens
 * FailConnectionActivity, and a result of 1 from it comes back through onActivityResult to reload.
 * The items field is shared by all callbacks, and its identity marks which request is current,
 * while onResume refreshes the basket badge from shared preferences.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MahsolatActivity extends AppCompatActivity {

    /**
     * Read once from the "step3" intent extra in onCreate and sent unchanged as the "step3" body
     * parameter of every request.
     */
    int step;
    RecyclerView recyclerView ;
    /**
     * Replaced with a new list on every sort choice; response callbacks compare their captured
     * list against this field to tell whether they are still current.
     */
    ArrayList<ProductInfo> items ;
    ImageView backButton;
    ImageView basketButton;
    ImageView searchButton;
    TextView titleView;

    TextView basketCountView;
    /**
     * Default shared preferences, read for the "shar" request parameter and the "countBasket"
     * badge value.
     */
    SharedPreferences preferences;

    // Groups the digits in threes with commas and converts them to Persian digits.
    private String toPersianDigits(String stringtoChange){
        // Number of separators. For a length divisible by 3 one fewer is needed, or a leading
        // comma would appear: "123456" needs 1, not 2. Callers must pass at least one character,
        // because an empty string gives -1 here and the array allocation below throws.
        int countOfComma;
        if (stringtoChange.length() % 3 == 0){
            countOfComma =    stringtoChange.length()  / 3  -1 ;
        }else {
            countOfComma = stringtoChange.length()  / 3  ;
        }

        char[] sb = new char[stringtoChange.length() ];
        stringtoChange.getChars(0,stringtoChange.length(),sb,0);

        // Output buffer sized for the digits plus separators, filled from its end towards its
        // start.
        char[] sb2 = new char[stringtoChange.length() + countOfComma ];

        int index = 0;
        // Set after every third digit so that the next slot, moving left, receives a comma instead
        // of a digit.
        boolean isnew = false;

        // Walks the output right to left while index counts digits taken from the right of the
        // input. Trace for "1234567" (buffer of 9): 7,6,5 then ',' then 4,3,2 then ',' then 1,
        // giving "1,234,567". For "123456" the flag is set after the last digit, but the loop has
        // already ended, so no leading comma is written.
        for ( int i = sb2.length; i>0;i--){

            if (isnew){
                sb2[i - 1 ] = ',';
                isnew = false;
            }else {
                index ++;
                if ( index % 3 == 0){
                    sb2[i-1] = sb[stringtoChange.length() - ( index)];
                    isnew = true;
                }else {
                    sb2[i-1] = sb[stringtoChange.length() - (index)];
                }
            }
        }

        String str = "";
        for ( int i = 0; i<sb2.length;i++){
            // Maps ASCII '0'-'9' to the Extended Arabic-Indic digits U+06F0-U+06F9; commas and any
            // other characters are copied unchanged.
            if (sb2[i] == '0'){
                sb2[i] = '\u06f0';
            }else if (sb2[i] == '1'){
                sb2[i] = '\u06f1';
            }else if (sb2[i] == '2'){
                sb2[i] = '\u06f2';
            }else if (sb2[i] == '3'){
                sb2[i] = '\u06f3';
            }else if (sb2[i] == '4'){
                sb2[i] = '\u06f4';
            }else if (sb2[i] == '5'){
                sb2[i] = '\u06f5';
            }else if (sb2[i] == '6'){
                sb2[i] = '\u06f6';
            }else if (sb2[i] == '7'){
                sb2[i] = '\u06f7';
            }else if (sb2[i] == '8'){
                sb2[i] = '\u06f8';
            }else if (sb2[i] == '9'){
                sb2[i] = '\u06f9';
            }

            str += sb2[i];
        }
        return str;
    }

    ProgressBar progressBar ;
    LinearLayout emptyLayout ;

    /**
     * Runs from onCreate and again after a retry from FailConnectionActivity. Re-registering the
     * click listeners each time just replaces the earlier ones.
     */
    private void reload(){

        if (progressBar.getVisibility() == View.GONE){
            progressBar.setVisibility(View.VISIBLE);
        }

        // Rebuilding the spinner is what triggers a new product request, through its selection
        // callback, so a retry refetches with the currently chosen script.
        setupSortSpinner();

        basketButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button starts its screen with G.context and keeps this activity on the back
                // stack, so returning lands here and onResume refreshes the badge.
                Intent intent = new Intent(G.context , BasketActivity.class);
                startActivity(intent);
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent(G.context , SearchActivitu.class);
                startActivity(searchIntent);
            }
        });


    }

    private void setupSortSpinner(){
        // The three labels double as the keys compared in onItemSelected, so they must match those
        // comparisons exactly, and their order sets which script the first selection uses.
        String[]  sortTitles = {"\u067e\u0631 \u0641\u0631\u0648\u0634 \u062a\u0631\u06cc\u0646 \u0647\u0627" , "\u0627\u0631\u0632\u0627\u0646 \u062a\u0631\u06cc\u0646 \u0647\u0627","\u06af\u0631\u0627\u0646 \u062a\u0631\u06cc\u0646 \u0647\u0627"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line,sortTitles);
        final Spinner spinner = (Spinner) findViewById(R.id.spinner_sortby_mahsolat);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // The choice is made by comparing the label text, not the position, so a label
                // that matches none of the three branches makes no request.
                String spinnerSelect =  spinner.getItemAtPosition(position).toString();
                ANRequest request;

                if (spinnerSelect.equals("\u067e\u0631 \u0641\u0631\u0648\u0634 \u062a\u0631\u06cc\u0646 \u0647\u0627")){

                    // Each branch resets the view state before fetching: the progress bar shown
                    // and the empty-state layout hidden.
                    if (progressBar.getVisibility() == View.GONE){progressBar.setVisibility(View.VISIBLE);}
                    if (emptyLayout.getVisibility() == View.VISIBLE){emptyLayout.setVisibility(View.GONE);}

                    // A new list is assigned before the request and captured in sortItems, so a
                    // response from an earlier selection fails the identity check and is dropped
                    // instead of mixing its products into the new list.
                    items = new ArrayList<>();
                    final ArrayList<ProductInfo> sortItems = items;
                    // Posts the "ko", "shar" and "step3" parameters. "shar" falls back to an empty
                    // string when the preference is absent, and the three branches differ only in
                    // which script they call.
                    request = AndroidNetworking.post("https:store.example/w785sf5d/read_mahsolat.php").addBodyParameter("ko", "YOUR_API_KEY")
                            .addBodyParameter("shar", preferences.getString("shar", ""))
                            .addBodyParameter("step3", "" + step).build();

                    request.getAsString(new StringRequestListener() {
                        @Override
                        public void onError(ANError anError) {
                            // Request code 11 is matched in onActivityResult, where a result of 1
                            // triggers reload and so a new request.
                            Intent intent = new Intent(G.context, FailConnectionActivity.class);
                            startActivityForResult(intent, 11);
                        }

                        @Override
                        public void onResponse(String response) {
                            // A late answer to an earlier choice of sort: its list has been replaced.
                            if (sortItems != items) return;

                            try {
                                // The response must be a JSON array of product objects. Anything
                                // else throws JSONException and leads to the empty-state layout.
                                JSONArray jsonArray = new JSONArray(response);

                                for (int i = 0; i<jsonArray.length();i++){

                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    ProductInfo productInfo = new ProductInfo();

                                    // getInt and getString throw when a key is missing or of the
                                    // wrong type, so one bad object discards the whole response
                                    // through the catch block, even though earlier products were
                                    // already added to items.
                                    productInfo.setId(jsonObject.getInt("id"));
                                    productInfo.setPic(jsonObject.getString("pic"));
                                    productInfo.setTitle(jsonObject.getString("title"));
                                    productInfo.setName(jsonObject.getString("name"));
                                    productInfo.setPrice(jsonObject.getInt("price"));
                                    productInfo.setBazarPrice(jsonObject.getInt("bprice"));
                                    productInfo.setCount(jsonObject.getInt("tadad"));

                                    items.add(productInfo);

                                }

                                // A new adapter is built over the whole list each time. An empty
                                // array gives an empty list with the progress bar hidden and the
                                // empty-state layout still hidden, since only a parse failure
                                // shows it.
                                ProductGridAdapter productGridAdapter = new ProductGridAdapter(items);
                                recyclerView.setAdapter(productGridAdapter);

                                if (progressBar.getVisibility() == View.VISIBLE){progressBar.setVisibility(View.GONE);}

                            } catch (JSONException e1) {
                                e1.printStackTrace();

                                // On a parse failure the progress bar is hidden and the
                                // empty-state layout shown; the partly filled items list is never
                                // given to an adapter.
                                if (progressBar.getVisibility() == View.VISIBLE){progressBar.setVisibility(View.GONE);}
                                if (emptyLayout.getVisibility() == View.GONE){emptyLayout.setVisibility(View.VISIBLE);}
                            }
                        }
                    });
                }else if (spinnerSelect.equals("\u0627\u0631\u0632\u0627\u0646 \u062a\u0631\u06cc\u0646 \u0647\u0627")){

                    if (progressBar.getVisibility() == View.GONE){progressBar.setVisibility(View.VISIBLE);}
                    if (emptyLayout.getVisibility() == View.VISIBLE){emptyLayout.setVisibility(View.GONE);}

                    // Same rule as the first branch: the fresh list must be stored in items before
                    // the request so the response can compare against it.
                    items = new ArrayList<>();
                    final ArrayList<ProductInfo> sortItems = items;
                    request = AndroidNetworking.post("https:store.example/w785sf5d/read_mahsolat_poor.php").addBodyParameter("ko", "YOUR_API_KEY")
                            .addBodyParameter("shar", preferences.getString("shar", ""))
                            .addBodyParameter("step3", "" + step).build();

                    request.getAsString(new StringRequestListener() {
                        @Override
                        public void onError(ANError anError) {
                            Intent intent = new Intent(G.context, FailConnectionActivity.class);
                            startActivityForResult(intent, 11);
                        }

                        @Override
                        public void onResponse(String response) {
                            if (sortItems != items) return;

                            try {
                                JSONArray jsonArray = new JSONArray(response);

                                for (int i = 0; i<jsonArray.length();i++){

                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    ProductInfo productInfo = new ProductInfo();

                                    productInfo.setId(jsonObject.getInt("id"));
                                    productInfo.setPic(jsonObject.getString("pic"));
                                    // The same seven keys are read as in the other branches, so
                                    // all three scripts must return objects of the same shape.
                                    productInfo.setName(jsonObject.getString("name"));
                                    productInfo.setTitle(jsonObject.getString("title"));
                                    productInfo.setPrice(jsonObject.getInt("price"));
                                    productInfo.setBazarPrice(jsonObject.getInt("bprice"));
                                    productInfo.setCount(jsonObject.getInt("tadad"));

                                    items.add(productInfo);

                                }

                                ProductGridAdapter productGridAdapter = new ProductGridAdapter(items);
                                recyclerView.setAdapter(productGridAdapter);

                                if (progressBar.getVisibility() == View.VISIBLE){progressBar.setVisibility(View.GONE);}

                            } catch (JSONException e1) {
                                e1.printStackTrace();

                                if (progressBar.getVisibility() == View.VISIBLE){progressBar.setVisibility(View.GONE);}
                                if (emptyLayout.getVisibility() == View.GONE){emptyLayout.setVisibility(View.VISIBLE);}

                            }
                        }
                    });
                }else if (spinnerSelect.equals("\u06af\u0631\u0627\u0646 \u062a\u0631\u06cc\u0646 \u0647\u0627")){

                    if (progressBar.getVisibility() == View.GONE){progressBar.setVisibility(View.VISIBLE);}
                    if (emptyLayout.getVisibility() == View.VISIBLE){emptyLayout.setVisibility(View.GONE);}

                    items = new ArrayList<>();
                    final ArrayList<ProductInfo> sortItems = items;
                    // Third script, used for the last spinner label, and handled exactly as the
                    // other two branches.
                    request = AndroidNetworking.post("https:store.example/w785sf5d/read_mahsolat_expensev.php").addBodyParameter("ko", "YOUR_API_KEY")
                            .addBodyParameter("shar", preferences.getString("shar", ""))
                            .addBodyParameter("step3", "" + step).build();

                    request.getAsString(new StringRequestListener() {
                        @Override
                        public void onError(ANError anError) {
                            Intent intent = new Intent(G.context, FailConnectionActivity.class);
                            startActivityForResult(intent, 11);
                        }

                        @Override
                        public void onResponse(String response) {
                            if (sortItems != items) return;

                            try {
                                JSONArray jsonArray = new JSONArray(response);

                                for (int i = 0; i<jsonArray.length();i++){
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                                    ProductInfo productInfo = new ProductInfo();

                                    productInfo.setId(jsonObject.getInt("id"));
                                    productInfo.setPic(jsonObject.getString("pic"));
                                    productInfo.setName(jsonObject.getString("name"));
                                    productInfo.setTitle(jsonObject.getString("title"));
                                    productInfo.setPrice(jsonObject.getInt("price"));
                                    productInfo.setBazarPrice(jsonObject.getInt("bprice"));
                                    productInfo.setCount(jsonObject.getInt("tadad"));

                                    items.add(productInfo);

                                }

                                ProductGridAdapter productGridAdapter = new ProductGridAdapter(items);
                                recyclerView.setAdapter(productGridAdapter);

                                if (progressBar.getVisibility() == View.VISIBLE){progressBar.setVisibility(View.GONE);}

                            } catch (JSONException e1) {
                                e1.printStackTrace();

                                if (progressBar.getVisibility() == View.VISIBLE){progressBar.setVisibility(View.GONE);}
                                if (emptyLayout.getVisibility() == View.GONE){emptyLayout.setVisibility(View.VISIBLE);}
                            }
                        }
                    });
                }
            }

            // No request is made when the selection clears, so the list keeps whatever the last
            // response produced.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Called from onResume, so the badge reflects changes made on other screens, such as the
     * basket, once this activity is shown again.
     */
    private void updateBasketIcon(){
        // A stored count of 0, or no stored count at all, selects the empty icon and hides the
        // badge.
        if (preferences.getInt("countBasket",0) != 0){
            basketButton.setImageResource(R.mipmap.basketfull);
            basketCountView.setVisibility(View.VISIBLE);
            // The count is formatted with separators and Persian digits, so 1500 would show as
            // "۱,۵۰۰".
            basketCountView.setText(toPersianDigits("" + preferences.getInt("countBasket" , 0)));
        }else {
            basketButton.setImageResource(R.mipmap.basket);
            // The text is reset even though the view becomes invisible, so a stale count is not
            // left behind when the badge is shown again.
            basketCountView.setText(toPersianDigits("0"));
            basketCountView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result of 1 from the connection-failure screen refetches; any other result leaves
        // the screen as it is.
        if (requestCode == 11 && resultCode == 1){
            reload();

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.mahsolat);

        // The intent must carry extras with "step3" and "title". getExtras is called without a
        // check, and a missing "step3" reads as 0.
        step =  getIntent().getExtras().getInt("step3");

        // Uses the application-wide G.context rather than this activity, so the values are the
        // default preferences visible to the whole app.
        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);

        backButton = (ImageView) findViewById(R.id.image_toolbar_back);
        basketButton = (ImageView) findViewById(R.id.image_toolbar_basket);
        titleView =  (TextView) findViewById(R.id.textview_title_mahsolat);
        searchButton = (ImageView) findViewById(R.id.image_tollbar_serch);
        recyclerView  = (RecyclerView) findViewById(R.id.recyclerview_mahsolat);
        // Vertical, non-reversed linear layout; each response swaps only the adapter and keeps
        // this layout manager.
        RecyclerView.LayoutManager layoutManager =  new LinearLayoutManager(G.context, LinearLayoutManager.VERTICAL , false);
        recyclerView.setLayoutManager(layoutManager);

        basketCountView = (TextView)findViewById(R.id.textView_count_basket);

        Bundle bundle = getIntent().getExtras();

        titleView.setText(bundle.getString("title"));

        progressBar = (ProgressBar) findViewById(R.id.progressbar_bignning_activity);
        emptyLayout = (LinearLayout) findViewById(R.id.linearlayout_empty);

        // Starts the first load: reload builds the spinner, and its initial selection callback
        // makes the first request, since nothing else in onCreate fetches data.
        reload();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is refreshed here rather than in onCreate, so it also updates each time the
        // user returns to this screen.
        updateBasketIcon();
    }
}
