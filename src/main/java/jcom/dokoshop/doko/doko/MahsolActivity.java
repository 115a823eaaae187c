/*
 * Shows one product, whose id comes from the launching intent, and lets the user add it to a
 * server-side basket. onCreate binds the views and calls loadProduct, which sends two parallel
 * POST requests: one for gallery images that fill the slider, and one for the product row that
 * fills title, prices, description and color choices and then starts the similar-products request
 * using the row's step3 value. Every network error opens FailConnectionActivity with request code
 * 11; a result of 1 from it reruns loadProduct. Selected quantity and color live in fields that
 * addToBasket sends. A local basket counter in the default SharedPreferences drives the toolbar
 * badge.
 */
package jcom.dokoshop.doko.doko;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MahsolActivity extends AppCompatActivity {

    ImageView loveImage,basketButton,backButton,colorImage;
    TextView titleText,priceText,bazarPriceText,commentText,expandButton,addBasketText,upTitleText,basketCountText,titlePriceText;
    SliderLayout slider ;
    Spinner colorSpinner;
    ProgressDialog progressDialog;
    SharedPreferences prefs;
    /**
     * quantity starts at 1 and tracks the quantity spinner; mahsolId is the product id from the
     * intent; step is copied from the product's step3 field and sent when loading similar
     * products.
     */
    int quantity,mahsolId,step;
    /**
     * Holds the label of the chosen color, or an empty string when the product has no color list;
     * addToBasket sends it as is.
     */
    String selectedColor;
    /**
     * Despite its name, true means the description is currently cut to a fixed height and the next
     * tap will show it in full; onCreate starts it at true.
     */
    boolean expanded;
    CardView commentCard;
    LinearLayout bazarLayout,colorLayout,addBasketLayout;
    RecyclerView recyclerView;
    /**
     * Rebuilt on each loadSimilarProducts call, so items never pile up across reloads.
     */
    ArrayList<ProductDetail> mMahsolList;


    // Groups digits by three with commas and converts them to Persian digits
    private String makePriceString(String strEnglish){

        // One comma per full group of three digits except the leftmost group, e.g. length 6 gives
        // 1 and length 7 gives 2.
        int countComma =0;
        if(strEnglish.length()%3 == 0){
            countComma=strEnglish.length()/3-1;
        }else {
            countComma=strEnglish.length()/3;
        }

        char[] charArray = new char[strEnglish.length()];
        strEnglish.getChars(0,strEnglish.length(),charArray,0);
        // The output is filled from its right end backwards, so the commas land counted from the
        // least significant digit.
        char [] outArray = new char[strEnglish.length()+countComma];
        int outCount=strEnglish.length()+countComma;
        int checkComma=0;
        int temp =0;
        for (int i=1;i<=outCount;i++){
            // checkComma is set right after every third digit is copied, so the next slot to the
            // left gets a comma. The comma count above keeps this from writing a leading comma:
            // for "123456" the loop stops after the sixth digit.
            if (checkComma!=0){
                outArray[outCount-i]=',';
                checkComma=0;
            }else {
                // temp counts digits copied so far and indexes the source from its right end. For
                // "1234567": out length 9, giving 7,6,5 then a comma, 4,3,2 then a comma, then 1,
                // which reads "1,234,567".
                temp++;

                if (temp%3==0){
                    outArray[outCount-i]=charArray[strEnglish.length()-temp];
                    checkComma=1;

                }else {
                    outArray[outCount-i]=charArray[strEnglish.length()-temp];
                }
            }
        }

        // Each ASCII digit is swapped for its Persian digit; commas and any other characters are
        // copied unchanged.
        String perString="";
        for (int i=0; i<outCount;i++){
            if(outArray[i]=='0')outArray[i]='۰';
            else if(outArray[i]=='1')outArray[i]='۱';
            else if(outArray[i]=='2')outArray[i]='۲';
            else if(outArray[i]=='3')outArray[i]='۳';
            else if(outArray[i]=='4')outArray[i]='۴';
            else if(outArray[i]=='5')outArray[i]='۵';
            else if(outArray[i]=='6')outArray[i]='۶';
            else if(outArray[i]=='7')outArray[i]='۷';
            else if(outArray[i]=='8')outArray[i]='۸';
            else if(outArray[i]=='9')outArray[i]='۹';

            perString=perString+outArray[i];
        }


        return perString;
    }

    /**
     * Each character of the color code string becomes one spinner entry, in the same order. Digits
     * and the four symbols + - * / each map to a fixed Persian color label.
     */
    private void spinnerRang(String mEncripColor) {

        String [] arraySpinner = new String[mEncripColor.length()];
        char[] chArrColor = new char[mEncripColor.length()];
        mEncripColor.getChars(0,mEncripColor.length(),chArrColor,0);
        for (int i=0; i<mEncripColor.length();i++) {

           if(chArrColor[i]=='0')arraySpinner[i]="قرمز";
           else if (chArrColor[i]=='1')arraySpinner[i]="سبز";
           else if (chArrColor[i]=='2')arraySpinner[i]="زرد";
           else if (chArrColor[i]=='3')arraySpinner[i]="آبی";
           else if (chArrColor[i]=='4')arraySpinner[i]="قهوه ای";
           else if (chArrColor[i]=='5')arraySpinner[i]="نارنجی";
           else if (chArrColor[i]=='6')arraySpinner[i]="بنفش";
           else if (chArrColor[i]=='7')arraySpinner[i]="صورتی";
           else if (chArrColor[i]=='8')arraySpinner[i]="کرمی";
           else if (chArrColor[i]=='9')arraySpinner[i]="خاکستری";
           else if (chArrColor[i]=='+')arraySpinner[i]="سفید";
           else if (chArrColor[i]=='-')arraySpinner[i]="سیاه";
           else if (chArrColor[i]=='*')arraySpinner[i]="طلایی";
           else if (chArrColor[i]=='/')arraySpinner[i]="نقره ای";

        }


        // Replaces any earlier adapter, so calling this again with a new code string resets the
        // choices.
        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_dropdown_item_1line,arraySpinner);
        colorSpinner.setAdapter(adapter);
        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter returns the same String objects stored in arraySpinner, which is
                // what lets the reference comparisons below match the literal labels.
                String sel = colorSpinner.getItemAtPosition(position).toString();
                selectedColor=sel;

                // The swatch is set from the label, so these labels must match the ones written
                // into arraySpinner above.
                if (selectedColor=="قرمز") colorImage.setBackgroundColor(getResources().getColor(R.color.red));
                else if (selectedColor=="سبز") colorImage.setBackgroundColor(getResources().getColor(R.color.sabz));
                else if (selectedColor=="زرد") colorImage.setBackgroundColor(getResources().getColor(R.color.zard));
                else if (selectedColor=="آبی") colorImage.setBackgroundColor(getResources().getColor(R.color.abi));
                else if (selectedColor=="قهوه ای") colorImage.setBackgroundColor(getResources().getColor(R.color.gahvy));
                else if (selectedColor=="نارنجی") colorImage.setBackgroundColor(getResources().getColor(R.color.narangy));
                else if (selectedColor=="بنفش") colorImage.setBackgroundColor(getResources().getColor(R.color.banafsh));
                else if (selectedColor=="صورتی") colorImage.setBackgroundColor(getResources().getColor(R.color.soraty));
                else if (selectedColor=="کرمی") colorImage.setBackgroundColor(getResources().getColor(R.color.karemy));
                else if (selectedColor=="خاکستری") colorImage.setBackgroundColor(getResources().getColor(R.color.khakestary));
                else if (selectedColor=="سفید") colorImage.setBackgroundColor(getResources().getColor(R.color.white));
                else if (selectedColor=="سیاه") colorImage.setBackgroundColor(getResources().getColor(R.color.black));
                else if (selectedColor=="طلایی") colorImage.setBackgroundColor(getResources().getColor(R.color.golden));
                else if (selectedColor=="نقره ای") colorImage.setBackgroundColor(getResources().getColor(R.color.silver));

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Posts the product id, chosen color and quantity with account values read from
     * SharedPreferences. The caller has already changed addBasketText to the waiting text, and
     * both callbacks put back the idle text. That idle text is what the click handler checks
     * before sending another request.
     */
    private void addToBasket() {

        AndroidNetworking.post("https:store.example/w785sf5d/insert_basket.php")
                .addBodyParameter("ko","YOUR_KO_KEY")
                .addBodyParameter("phone", prefs.getString("phone",""))
                .addBodyParameter("idmahsol",""+mahsolId)
                .addBodyParameter("color",""+selectedColor)
                .addBodyParameter("tadad",""+quantity)
                .addBodyParameter("shar", prefs.getString("shar",""))
                .addBodyParameter("sf5sd5", prefs.getString("9q9qw7t",""))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        // Restores the idle label before opening the failure screen, so the button
                        // works again after the user comes back.
                        addBasketText.setText("افزودن به سبد خرید");
                        Intent intent = new Intent(G.context,FailConnectionActivity.class);
                        startActivityForResult(intent,11);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject jsonObject = new JSONObject(response);

                            // The server answers with a JSON object whose result field selects the
                            // toast. An unknown result value shows nothing, and the label is still
                            // reset below.
                            if (jsonObject.getString("result").equals("yes")) {

                                Toast.makeText(G.context,"به سبد خرید اضافه شد!",Toast.LENGTH_SHORT).show();
                                SharedPreferences.Editor editor;
                                // Counts the item locally only on a successful insert; "before
                                // used" and the other results leave the badge counter unchanged.
                                prefs= PreferenceManager.getDefaultSharedPreferences(G.context);
                                editor=prefs.edit();
                                editor.putInt("countBasket",prefs.getInt("countBasket",0)+1);
                                // commit writes synchronously, so updateBasketBadge on the next
                                // line reads the new count.
                                editor.commit();
                                updateBasketBadge();


                            }else if (jsonObject.getString("result").equals("before used")) {

                                Toast.makeText(G.context,"قبلا به سبد خرید اضافه شده!",Toast.LENGTH_SHORT).show();

                            }else if (jsonObject.getString("result").equals("empty")) {

                                Toast.makeText(G.context,"این تعداد موجود نمی باشد!",Toast.LENGTH_SHORT).show();


                            }else if (jsonObject.getString("result").equals("save failed")) {
                                Toast.makeText(G.context,"مشکل برقراری ارتباط با سرور!",Toast.LENGTH_SHORT).show();

                            }else if (jsonObject.getString("result").equals("danger")) {
                                Toast.makeText(G.context,"حساب کاربری نامعتبر! از حساب خود خارج و مجددا وارد شوید!",Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after any parsed or unparsed response, so the button never stays
                        // stuck on the waiting text once the server replies.
                        addBasketText.setText("افزودن به سبد خرید");
                    }
                });




    }

    // load similar products

    private void loadSimilarProducts() {
        // Gives the list horizontal scrolling. loadProduct's response loop calls this method once
        // per returned row, so the list and adapter are rebuilt each time.
        recyclerView=(RecyclerView)findViewById(R.id.recyclerview_mahsol);
        recyclerView.setLayoutManager(new LinearLayoutManager(G.context,LinearLayoutManager.HORIZONTAL,false));
        mMahsolList= new ArrayList<ProductDetail>();

        AndroidNetworking.post("https:store.example/w785sf5d/read_mahsolat.php")
                .addBodyParameter("ko","YOUR_KO_KEY")
                .addBodyParameter("step3",""+step)
                .addBodyParameter("shar",prefs.getString("shar",""))
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(G.context,FailConnectionActivity.class);
                        startActivityForResult(intent,11);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray  jsonArray = new JSONArray(response);
                            // Only the first 20 array entries are examined, and the product on
                            // display is skipped. The list therefore holds at most 20 items, or 19
                            // when the current product is among them.
                            for (int i=0;i<jsonArray.length();i++){
                                if (i<20) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    if (jsonObject.getInt("id") != mahsolId) {
                                        ProductDetail productDetail = new ProductDetail();
                                        productDetail.setId(jsonObject.getInt("id"));
                                        productDetail.setPic(jsonObject.getString("pic"));
                                        productDetail.setTitle(jsonObject.getString("title"));
                                        // getInt throws JSONException if price, bprice or tadad is
                                        // not numeric. The catch below then skips setting the
                                        // adapter, and no similar products are shown.
                                        productDetail.setPrice(jsonObject.getInt("price"));
                                        productDetail.setBazarPrice(jsonObject.getInt("bprice"));
                                        productDetail.setCount(jsonObject.getInt("tadad"));
                                        mMahsolList.add(productDetail);

                                    }
                                }
                            }

                            ProductAdapter productAdapter = new ProductAdapter(mMahsolList);
                            recyclerView.setAdapter(productAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Offers quantities 1 to 10 with position p mapping to quantity p + 1, e.g. the first entry
     * gives 1. The listener sets the field later, so the value returned is whatever quantity held
     * at call time, not the new selection.
     */
    private int setupQuantitySpinner() {

        String [] spinnerArray = new String[10];

        for (int i=1; i<=10;i++) {
            spinnerArray[i-1]= i+" عدد";
        }

        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_dropdown_item_1line,spinnerArray);
        Spinner quantitySpinner = (Spinner)findViewById(R.id.spinner_tadad_mahsol);
        quantitySpinner.setAdapter(adapter);
        quantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting the adapter makes the spinner select position 0, which sets quantity
                // back to 1 whenever this spinner is rebuilt.
                quantity=position + 1;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
       return quantity;
    }

    private void loadProduct() {
            // Both requests below are sent together and may complete in any order. Each response
            // handler calls setupQuantitySpinner on its own.
            AndroidNetworking.post("https:store.example/w785sf5d/read_galary.php")
                .addBodyParameter("ko","YOUR_KO_KEY")
                .addBodyParameter("id",""+mahsolId)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(G.context,FailConnectionActivity.class);
                        startActivityForResult(intent,11);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {


                            JSONArray  jsonArray = new JSONArray(response);
                            new ArrayList<String>();

                            for (int i=0;i<jsonArray.length();i++){

                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String image = jsonObject.getString("pic");
                                DefaultSliderView sliderView = new DefaultSliderView(G.context);
                                // The file name from each gallery row is appended to the fixed
                                // image path. Each slide opens SliderActivity for the same product
                                // id.
                                sliderView.image("http:store.example/w785sf5d/img/galary/"+image);
                                sliderView.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                                    @Override
                                    public void onSliderClick(BaseSliderView baseSliderView) {
                                        Intent intent = new Intent(G.context,SliderActivity.class);
                                        intent.putExtra("id",mahsolId);
                                        startActivity(intent);
                                    }
                                });
                                // Auto cycling is stopped before each slide is added, so the
                                // gallery changes only when swiped.
                                slider.stopAutoCycle();
                                slider.addSlider(sliderView);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setupQuantitySpinner();
                    }
                });


            // Expects a JSON array. Every row in it overwrites the same views, so with several
            // rows the last one wins, and each row triggers its own similar-products load.
            AndroidNetworking.post("https:store.example/w785sf5d/read_mahsol.php")
                .addBodyParameter("ko","YOUR_KO_KEY")
                .addBodyParameter("id",""+mahsolId)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(G.context,FailConnectionActivity.class);
                        startActivityForResult(intent,11);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray  jsonArray = new JSONArray(response);
                            for (int i=0;i<jsonArray.length();i++){


                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                titleText.setText(jsonObject.getString("title"));
                                // step must be set before loadSimilarProducts runs, because that
                                // request sends it.
                                step=jsonObject.getInt("step3");
                                loadSimilarProducts();

                                // A market price of 0 hides the market price row; otherwise it is
                                // shown grouped with Persian digits and a currency suffix.
                                if (jsonObject.getInt("bprice") == 0 ){
                                    bazarLayout.setVisibility(View.INVISIBLE);
                                }else {
                                    bazarPriceText.setText(makePriceString(jsonObject.getString("bprice"))+" تومان");
                                }

                                // A price of 0 or a stock count of zero or less marks the item
                                // unavailable. This hides the market price and the add-to-basket
                                // button and shows the unavailable text in red.
                                if (jsonObject.getInt("price") == 0 || jsonObject.getInt("tadad") <=0){
                                    bazarLayout.setVisibility(View.INVISIBLE);
                                    addBasketLayout.setVisibility(View.INVISIBLE);
                                    priceText.setText(" ناموجود");
                                    priceText.setTextColor(getResources().getColor(R.color.red));
                                    titlePriceText.setVisibility(View.INVISIBLE);
                                }else {
                                    priceText.setText(makePriceString(jsonObject.getString("price"))+" تومان");
                                }
                                commentText.setText(jsonObject.getString("comment"));

                                // The color row appears only when the product has a non-empty
                                // color code string, so selectedColor stays empty for products
                                // without colors.
                                if (!jsonObject.getString("colors").equals("")) {
                                    colorLayout.setVisibility(View.VISIBLE);
                                    spinnerRang(jsonObject.getString("colors"));
                                }
                            }
                            // Only this product request dismisses the dialog, on success or on a
                            // parse error. A network error leaves it showing while the failure
                            // screen opens.
                            progressDialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                        }
                        setupQuantitySpinner();
                    }
                });
        //ProgressDialog
        progressDialog.setTitle("لطفا صبر کنيد...");
        // The dialog can't be dismissed by the user. onBackPressed checks isShowing to close the
        // whole screen during loading.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Listeners are set here, so each loadProduct retry sets them again; setting a listener
        // replaces the old one, so they don't stack.
        expandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (expanded) {
                    // Shows the full description by letting its height wrap the content.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    expandButton.setText("بستن");
                    commentText.setLayoutParams(lp);
                    expanded = false;
                }else {
                    // Cuts the description to a fixed height of 280 pixels and changes the button
                    // back to its read-more text.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 280, 1.0f);
                    expandButton.setText("ادامه مطلب");
                    commentText.setLayoutParams(lp);
                    expanded = true;
                }

            }
        });

        addBasketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label text acts as a busy flag. Taps while a request is in flight see the
                // waiting text and do nothing.
                if (addBasketText.getText().equals("افزودن به سبد خرید")){
                    addBasketText.setText("لطفا صبر کنید...");



                    // A stored phone number is taken as the sign-in marker. Without it, the
                    // sign-up screen opens with request code 6, and onActivityResult repeats this
                    // click on a result of 1.
                    if (!prefs.getString("phone","").equals("")) {

                        addToBasket();

                    }else {

                        addBasketText.setText("افزودن به سبد خرید");
                        Toast.makeText(G.context,"لطفا ابتدا ثبت نام کنید!",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(G.context,SignActivity.class);
                        startActivityForResult(intent,6);

                    }
                }
            }
        });


        // Opens the basket screen. When it returns, onResume refreshes the badge from the stored
        // counter.
        basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.context,BasketActivity.class);
                startActivity(intent);
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        commentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.context,AdviceActivity.class);
                intent.putExtra("idmahsol",mahsolId);
                startActivity(intent);
            }
        });
    }


    /**
     * Reads the locally stored countBasket value. Any non-zero count shows the full basket icon
     * and the count in Persian digits; zero shows the empty icon and hides the count.
     */
    private void updateBasketBadge() {
        if (prefs.getInt("countBasket",0)!=0){
            basketButton.setImageResource(R.mipmap.basketfull);
            basketCountText.setVisibility(View.VISIBLE);
            basketCountText.setText(makePriceString(""+prefs.getInt("countBasket",0)));
        }else {
            basketButton.setImageResource(R.mipmap.basket);
            basketCountText.setText(makePriceString(""+"0"));
            basketCountText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 6 is the sign-up screen. On success the add-to-basket click is repeated so the user
        // doesn't have to tap again.
        if (requestCode ==6 && resultCode==1) {
            addBasketLayout.callOnClick();
        }
        // Code 11 is the connection failure screen. A result of 1 reloads all product data through
        // loadProduct.
        if (requestCode == 11 && resultCode==1) {
            loadProduct();
        }
    }

    @Override
    public void onBackPressed() {
        // While the loading dialog is showing, finish closes the screen, and the normal back
        // handling then runs as well.
        if (progressDialog.isShowing()) finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mahsol);
        // prefs must be ready before loadProduct, because the request callbacks and click handlers
        // read the phone and account values from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);

        
        Bundle bundle = getIntent().getExtras();
        // getExtras must be non-null, so this screen has to be started with an intent carrying the
        // product id; a missing id reads as 0.
        mahsolId = bundle.getInt("id");
        // These defaults apply until the spinners report a selection: one item, no color, and the
        // description collapsed.
        quantity=1;
        selectedColor="";
        expanded=true;
        slider=(SliderLayout)findViewById(R.id.slidermahsol);
        commentCard=(CardView)findViewById(R.id.cardview_nazaratkarbar_mahsol);
        colorSpinner=(Spinner)findViewById(R.id.spinner_rang_mahsol);
        backButton=(ImageView)findViewById(R.id.image_toolbar_back);
        colorImage=(ImageView)findViewById(R.id.image_color_mahsol);
        loveImage=(ImageView)findViewById(R.id.image_lovely_mahsol);
        basketButton=(ImageView)findViewById(R.id.image_toolbar_basket);
        titleText=(TextView)findViewById(R.id.textview_title_mahsol);
        bazarLayout =(LinearLayout)findViewById(R.id.linerlayout_bazar_mahsol);
        colorLayout=(LinearLayout)findViewById(R.id.linerlayout_color_mahsol);
        addBasketLayout=(LinearLayout)findViewById(R.id.linerlayout_addtobasket_mahsol);
        bazarPriceText=(TextView)findViewById(R.id.textview_bazar_price_mahsol);
        priceText=(TextView)findViewById(R.id.textview_price_mahsol);
        commentText=(TextView)findViewById(R.id.textview_comment_mahsol);
        expandButton=(TextView)findViewById(R.id.textview_admehmatlab_mahsol);
        addBasketText=(TextView)findViewById(R.id.textview_addbasket_mahsol);
        upTitleText=(TextView)findViewById(R.id.textview_up_title_mahsol);
        basketCountText=(TextView)findViewById(R.id.textView_count_basket);
        // The dialog is created before loadProduct, which configures and shows it.
        progressDialog = new ProgressDialog(this);
        titlePriceText=(TextView)findViewById(R.id.textview_title_price_mahsol);


        // The toolbar title comes from the launching intent, so it appears before the product
        // request returns.
        upTitleText.setText(bundle.getString("title"));
        loadProduct();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the badge on every return to this screen, so basket changes made on other
        // screens show up here.
        updateBasketBadge();
    }
}
