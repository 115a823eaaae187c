/*
 * Shows the user's shopping basket and starts checkout. onCreate binds the views and calls init,
 * which shows the progress bar, calls loadBasket and wires the finalize and back buttons.
 * loadBasket posts the stored phone and "shar" values and fills a RecyclerView and three total
 * labels from the reply. The finalize button calls checkAddressAndFinalize, which opens an address
 * screen. onActivityResult resumes after those screens: request 9 retries checkout and request 11
 * reloads the basket after a connection failure.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

public class BasketActivity extends AppCompatActivity{
    SharedPreferences preferences;
    RecyclerView basketRecycler;
    ArrayList<BasketItem>basketItems;
    /**
     * The three total labels are looked up again in each loadBasket call. emptyBasketText is
     * assigned only when the server reports an empty basket.
     */
    TextView totalPriceText,totalMarketPriceText,totalDiscountText,emptyBasketText,finalizeButtonText;
    ImageView backImage;
    CoordinatorLayout basketLayout;
    LinearLayout  emptyBasketLayout,finalizeLayout;
    ProgressBar progressBar;


    // Inserts a comma every three digits and converts the digits to Persian ones.
    private String  formatPrice(String price)
    {
        // The flag b marks that three digits have just been written, so the next slot from the
        // right gets a comma. count_dot counts digits written and count_char indexes the source
        // from its end.
        boolean b = false;
        int count_comma=0;
        int count_dot = 0;
        int count_char = 0;
        // A length that is a multiple of three needs one comma fewer than length/3: "123456" gets
        // 1 comma, "1234567" gets 2. An empty string makes count_comma -1, and the array
        // allocation below then throws, so the input must be non-empty.
        if (price.length() %3 == 0)
        {
            count_comma = (price.length() / 3) -1;
        }
        else
        {
            count_comma = (price.length() / 3);
        }


        char[]data_char = new char[price.length()];
        price.getChars(0,price.length(),data_char,0);

        char[]data_final = new char[price.length() + count_comma];



        // The output is filled from the right. For "1234567" the nine slots get 7, 6, 5, a comma,
        // 4, 3, 2, a comma and 1, which reads "1,234,567". Non-digit characters are copied
        // unchanged and counted as digits.
        for (int i=1 ; i <=price.length()+count_comma ;i++)
        {
            if (b)
            {
                data_final[data_final.length-i] = ',';
                b=false;
            }
            else
            {
                count_dot++;
                if (count_dot % 3 == 0)
                {
                    count_char++;
                    data_final[data_final.length-i] = data_char[price.length()-count_char];
                    b=true;
                }
                else
                {
                    count_char++;
                    data_final[data_final.length-i] = data_char[price.length()-count_char];
                }

            }
        }
        String final_price ="";
        // Each ASCII digit is swapped for the Persian digit of the same value. Commas and any
        // other characters pass through as they are.
        for (int i=0;i<data_final.length;i++)
        {
            if (data_final[i] =='0' )
                data_final[i] = '۰';
            else if (data_final[i] =='1' )
                data_final[i] = '۱';
            else if (data_final[i] =='2' )
                data_final[i] = '۲';
            else if (data_final[i] =='3' )
                data_final[i] = '۳';
            else if (data_final[i] =='4' )
                data_final[i] = '۴';
            else if (data_final[i] =='5' )
                data_final[i] = '۵';
            else if (data_final[i] =='6' )
                data_final[i] = '۶';
            else if (data_final[i] =='7' )
                data_final[i] = '۷';
            else if (data_final[i] =='8' )
                data_final[i] = '۸';
            else if (data_final[i] =='9' )
                data_final[i] = '۹';
            final_price+=data_final[i];
        }

        return  final_price;


    }

    private void init() {
        // A reload started from onActivityResult may find the bar hidden by an earlier response,
        // so it is shown again here.
        if (progressBar.getVisibility() == View.GONE)
        progressBar.setVisibility(View.VISIBLE);
        loadBasket();
        finalizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label also acts as a busy flag. A click counts only while the idle
                // label is shown. The label is switched to the waiting text before the request, so
                // repeat taps do nothing until a response or error restores it.
                if (finalizeButtonText.getText().equals("نهایی کردن خرید"))
                {
                    finalizeButtonText.setText("لطفا صبر کنید...");
                    checkAddressAndFinalize();
                }

            }
        });
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    public void loadBasket() {
        totalPriceText = findViewById(R.id.textview_price_kol);
        totalMarketPriceText = findViewById(R.id.textview_bazar_price_kol);
        totalDiscountText = findViewById(R.id.textview_sod_kol);
        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);
        basketRecycler = findViewById(R.id.recyclerview_basket);
        basketRecycler.setLayoutManager(new LinearLayoutManager(G.context, LinearLayoutManager.VERTICAL, false));
        // A fresh list is made on each call, so a reload replaces the items instead of adding to
        // them.
        basketItems = new ArrayList<>();
        AndroidNetworking.post("https:shop.example/w785sf5d/read_basket.php").
                addBodyParameter("ko", "YOUR_API_KEY").
                addBodyParameter("phone", preferences.getString("phone", "")).
                addBodyParameter("shar", preferences.getString("shar", "")).
                build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError error) {
                // On a network error the failure screen opens with request code 11.
                // onActivityResult calls init again if that screen returns result 1.
                Intent intent = new Intent(G.context, FailConnectionActivity.class);
                startActivityForResult(intent, 11);
            }

            @Override
            public void onResponse(String response) {
                // The response can be a JSON object or a JSON array. It is first parsed as an
                // object, and if that throws it is parsed as an array in the catch block.
                if (progressBar.getVisibility()==View.VISIBLE)
                {
                    progressBar.setVisibility(View.GONE);
                }

                try {
                    JSONObject object = new JSONObject(response);
                    // An object whose result is not "no data" changes nothing on screen.
                    if (object.getString("result").equals("no data")) {
                        basketLayout.setVisibility(View.GONE);
                        emptyBasketLayout.setVisibility(View.VISIBLE);
                        emptyBasketText = findViewById(R.id.textview_empty_basket);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The stored countBasket is reset so other screens that read it see an
                        // empty basket.
                        editor.putInt("countBasket", 0);
                        editor.commit();
                    }
                } catch (JSONException e) {

                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The last array element holds the totals, not a product, so the item
                        // count is length - 1. The loop below stops before that element.
                        editor.putInt("countBasket", jsonArray.length() - 1);
                        editor.commit();
                        for (int i = 0; i < jsonArray.length() - 1; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            BasketItem item = new BasketItem();
                            item.setId(jsonObject.getInt("idmahsol"));
                            item.setImageUrl(jsonObject.getString("pic"));
                            item.setCount(jsonObject.getInt("tadad"));
                            item.setColor(jsonObject.getString("color"));
                            item.setTitle(jsonObject.getString("title"));
                            item.setDokoPrice(jsonObject.getInt("price"));
                            item.setBazarPrice(jsonObject.getInt("bprice"));
                            item.activity = BasketActivity.this;
                            basketItems.add(item);
                        }
                        JSONObject totals = jsonArray.getJSONObject(jsonArray.length() - 1);
                        totalMarketPriceText.setText(formatPrice(totals.getString("ghematbazarkol")));
                        totalPriceText.setText(formatPrice(totals.getString("ghematkol")) + " تومان");
                        // When the market total is "0", the discount label shows a formatted zero
                        // with no currency suffix.
                        if (!totals.getString("ghematbazarkol").equals("0"))
                            totalDiscountText.setText(formatPrice(totals.getString("sodekol")) + " تومان");
                        else
                            totalDiscountText.setText(formatPrice("0"));

                        BasketAdapter adapter = new BasketAdapter(basketItems);
                        basketRecycler.setAdapter(adapter);

                    } catch (JSONException e1) {
                        // A reply that is neither a JSON object nor a JSON array ends here, and
                        // the totals and list are not updated.
                        e1.printStackTrace();
                    }
                }


            }
        });
    }

    public void checkAddressAndFinalize()
    {
        AndroidNetworking.post("https:shop.example/w785sf5d/read_address.php").
                addBodyParameter("ko","YOUR_API_KEY").
                addBodyParameter("phone",preferences.getString("phone","")).
                addBodyParameter("sf5sd5",preferences.getString("9q9qw7t","")).
                build().getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // "no data" means no address is saved. The add-address screen opens with
                    // request code 9, and a result of 1 resumes checkout in onActivityResult.
                    if (object.getString("result").equals("no data"))
                    {
                        Toast.makeText(G.context,"ابتدا یک آدرس ثبت کنید!",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.context,AddAddressActivity.class);
                        startActivityForResult(intent,9);
                    }
                    if (object.getString("result").equals("danger"))
                    {
                        Toast.makeText(G.context,"حساب کاربری نامعتبر! از حساب خود خارج و مجددا وارد شوید!",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A reply that is not a JSON object, meaning the address list came back, moves
                    // on to address selection and closes the basket screen.
                    e.printStackTrace();
                    Intent intent = new Intent(G.context,SelectAdresssActivity.class);
                    startActivity(intent);
                    finish();
                }
                // This runs after every parsed or unparsed response, so the button becomes
                // clickable again on each path.
                finalizeButtonText.setText("نهایی کردن خرید");
            }

            @Override
            public void onError(ANError error) {
                // The label is restored before the failure screen opens, so a later retry can pass
                // the label check in init.
                finalizeButtonText.setText("نهایی کردن خرید");
                Intent intent = new Intent(G.context,FailConnectionActivity.class);
                startActivityForResult (intent,11);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After an address is added, the preferences are fetched again and a click on the finalize
        // button is simulated. Because the label has already been restored, this runs the address
        // check again.
        if (requestCode == 9 && resultCode == 1) {
            preferences = PreferenceManager.getDefaultSharedPreferences(G.context);
            finalizeLayout.callOnClick();
        }
        if (requestCode == 11 && resultCode == 1)
        {
            // init reloads the basket and attaches the click listeners again, replacing the
            // previous ones.
            init();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basket);
        backImage = findViewById(R.id.image_toolbar_back);
        basketLayout = findViewById(R.id.linearlayout_basket);
        emptyBasketLayout = findViewById(R.id.linearlayout_empty_basket);
        finalizeLayout = findViewById(R.id.linerlayout_finalize_buy_basket);
        // These views and the preferences must be set before init. Both init and loadBasket's
        // callbacks use progressBar, finalizeLayout and preferences right away.
        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);
        finalizeButtonText = findViewById(R.id.textview_finalbuy_basket);
        progressBar = findViewById(R.id.progressbar_bignning_activity);
        init();
    }

}
