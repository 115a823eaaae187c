/*
 * Builds and refreshes a shop home screen with a right-side navigation drawer, an image slider,
 * rows of header images and banners, and two horizontal product lists, all filled from JSON
 * strings held in static fields. onCreate binds the views and then calls setupViews, which clears
 * the dynamic containers, wires the click handlers and parses each JSON string that is non-null.
 * Sign-in state and the basket badge are kept in the default SharedPreferences under the keys
 * phone and countBasket. updateAccountState and updateBasketCount read those keys on every resume
 * and after sign-in or logout. Logging out asks the server to empty the basket through
 * clearBasket, and a network failure opens a retry screen whose result runs setupViews again.
 */
package jcom.dokoshop.doko.doko;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    DrawerLayout drawerLayout;
    ListView navigationList;
    /**
     * Rebuilt on every setupViews call with the same four fixed drawer entries, each an icon
     * resource paired with a label, and handed to NavigationAdapter.
     */
    ArrayList<IdNamePair> navigationItems;
    ImageView menuButton;
    ImageView basketButton;
    RecyclerView productRecycler;
    SharedPreferences preferences;
    LinearLayout signLayout;
    LinearLayout logoutLayout;
    LinearLayout addAddressLayout;
    LinearLayout categoryLayout;
    /**
     * Both product setup methods reuse products and productRecycler. After setupViews they refer
     * to the new-products list, because setupNewProducts runs last.
     */
    ArrayList<ProductDetail> products;
    /**
     * Only updateAccountState and the logout confirmation set this. It gates the sign and logout
     * click handlers, so each one acts only in its matching state.
     */
    private boolean loggedIn;
    /**
     * Nothing in this class assigns the five static JSON strings. Each one holds a JSON array, and
     * a null string leaves its section of the screen empty.
     */
    public static String sliderItemsJson;
    public static String headerImagesJson;
    public static String purchaseProductsJson;
    public static String bannerStepsJson;
    public static String newProductsJson;
    ImageView signIcon;
    TextView accountNameText;
    TextView basketCountText;
    ImageView searchButton;
    LinearLayout loggedInLayout;
    /**
     * Holds one entry per slider item, at the same index as the slide added in that loop pass. It
     * is rebuilt whenever sliderItemsJson is parsed.
     */
    CategoryItem[] stepItems;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == 1) {
            updateAccountState();
        }
        if (requestCode == 11 && resultCode == 1) {
            // Running setupViews again serves as the retry after a failed basket-clearing request.
            setupViews();
        }
    }


    @Override
    public void onBackPressed() {
        // Back first closes the right-hand drawer and leaves the activity only when the drawer is
        // already closed.
        if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        } else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        searchButton = (ImageView) findViewById(R.id.image_tollbar_serch);
        basketButton = (ImageView) findViewById(R.id.image_toolbar_basket);
        loggedInLayout = (LinearLayout) findViewById(R.id.linearlayout_navigation_signinpropertic);
        logoutLayout = (LinearLayout) findViewById(R.id.linearlayout_navigation_exitofaccont);
        categoryLayout = (LinearLayout) findViewById(R.id.linearlayout_listdabama_bg_main);
        addAddressLayout = (LinearLayout) findViewById(R.id.linearlaout_navigation_addaddress);
        // The default shared preferences file holds the sign-in phone and the basket count, so
        // this screen sees values written by any other screen that uses the same file.
        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);
        signIcon = (ImageView) findViewById(R.id.image_navigation_sign);
        accountNameText = (TextView) findViewById(R.id.textview_navigation_sign);
        navigationList = (ListView) findViewById(R.id.listview1_navigation);
        menuButton = (ImageView) findViewById(R.id.image_toolbar_hambur);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerlayout_activitymain);
        basketCountText = (TextView) findViewById(R.id.textView_count_basket);
        signLayout = (LinearLayout) findViewById(R.id.linearlayout_navigation_sign);

        // Every view field is looked up before this call, because setupViews attaches listeners to
        // those fields and reads them directly.
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return from another screen, so a sign-in, a basket change or a logout made
        // elsewhere appears here without recreating the activity.
        updateAccountState();
        updateBasketCount();
    }

    /**
     * Creates one view per header entry and starts an asynchronous Picasso load of the given image
     * name appended to a fixed base path. It records the step id in categoryId and appends the
     * view to the header row, where the picture appears once the download finishes.
     */
    private void addHeaderImage(String url,
                                int stepId) {
        DokoaItemView headerImage = new DokoaItemView(
                G.context);
        Picasso.with(G.context)
                .load("http:shop.example/w785sf5d/img/activitymain/" +
                        url).into(headerImage.imageView);
        headerImage.categoryId = stepId;
        LinearLayout imagewLayout = (LinearLayout) findViewById(
                R.id.linearlaout_bg_activity_main_listdokoa);
        imagewLayout.addView(headerImage);
    }

    /**
     * Follows the same pattern for banners. action, step and title are stored on the view
     * unchanged, the picture loads asynchronously, and views are appended to the banner column in
     * call order.
     */
    private void addBanner(String url,
                           String action,
                           String title,
                           int step) {
        BanerView bannerView = new
                BanerView(G.context);
        bannerView.action = action;
        bannerView.step = step;
        bannerView.title = title;
        Picasso.with(G.context)
                .load("http:shop.example/w785sf5d/img/activitymain/" +
                        url).into(bannerView.imageView);
        LinearLayout baner = (LinearLayout)
                findViewById(
                        R.id.linearlayout_baners_bg_activitymain);
        baner.addView(bannerView);
    }

    // Inserts a comma every three digits and converts the digits to Persian ones
    private String toPersianDigits(String s) {
        // There is one fewer comma when the length is a multiple of three, because no comma goes
        // before the leading group: "123" gets none, "1234" gets one and "123456" gets one.
        int coDigitHa;
        // s must hold at least one character. A length of 0 makes the count -1 and the array size
        // negative. Both callers here pass "0" or a decimal int.
        if (s.length() % 3 == 0) {
            coDigitHa = s.length() / 3 - 1;
        } else
            coDigitHa = s.length() / 3;
        char[] digits = new char[s.length()];
        s.getChars(0, s.length(), digits, 0);
        char[] alphabetishad = new char[s.length() + coDigitHa];
        int thrnumber = 0;
        int secnumber = 0;
        boolean displayHa = false;
        // Fills the output from right to left. Every third digit sets displayHa, so the next slot
        // back gets a comma. For "1234567" (7 chars, 2 commas, 9 slots), 7, 6 and 5 fill slots 8
        // to 6, slot 5 gets a comma, 4, 3 and 2 fill slots 4 to 2, slot 1 gets a comma, and 1
        // fills slot 0, giving 1,234,567. After a final full group the loop ends before the
        // pending comma is written.
        for (int i = 1; i <= s.length() + coDigitHa; i++) {
            if (displayHa)
            {
                alphabetishad[s.length() + coDigitHa - i] = ',';
                displayHa = false;
            }
            else {
                thrnumber++;
                if (thrnumber % 3 == 0) {
                    secnumber++;
                    alphabetishad[s.length() + coDigitHa - i] = digits[digits.length - secnumber];
                    displayHa = true;

                }

                else {
                    secnumber++;
                    alphabetishad[s.length() + coDigitHa - i] = digits[digits.length - secnumber];

                }
            }
        }
        String result = "";
        // Characters other than ASCII 0 to 9, such as the inserted commas, pass through unchanged.
        for (int i = 0; i < s.length() + coDigitHa; i++) {
            if (alphabetishad[i] == '0')
                alphabetishad[i] = '۰';
            else if (alphabetishad[i] == '1')
                alphabetishad[i] = '۱';
            else if (alphabetishad[i] == '2')
                alphabetishad[i] = '۲';
            else if (alphabetishad[i] == '3')
                alphabetishad[i] = '۳';
            else if (alphabetishad[i] == '4')
                alphabetishad[i] = '۴';
            else if (alphabetishad[i] == '5')
                alphabetishad[i] = '۵';
            else if (alphabetishad[i] == '6')
                alphabetishad[i] = '۶';
            else if (alphabetishad[i] == '7')
                alphabetishad[i] = '۷';
            else if (alphabetishad[i] == '8')
                alphabetishad[i] = '۸';
            else if (alphabetishad[i] == '9')
                alphabetishad[i] = '۹';



            result = result + alphabetishad[i];
        }
        return result;
    }

    /**
     * Every array element must have id, pic, title, price, bprice and tadad. A missing or mistyped
     * key throws JSONException before the adapter is set, so none of the parsed elements are
     * shown.
     */
    private void setupPurchaseProducts() {
        productRecycler = (RecyclerView) findViewById(
                R.id.recyclerview_purfrosh_mainactivity);
        productRecycler.setLayoutManager(
                new LinearLayoutManager(
                        G.context,
                        LinearLayoutManager.HORIZONTAL,
                        false));
        // The list is replaced even when the JSON is null, and in that case no adapter is set on
        // this recycler.
        products = new ArrayList<>();
        if (purchaseProductsJson == null)
            return;
        try {
            JSONArray jsonArray = new JSONArray(
                    purchaseProductsJson);
            for (int i = 0;
                 i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ProductDetail productDetail = new ProductDetail();
                productDetail.setId(jsonObject.getInt("id"));
                productDetail.setPic(jsonObject.getString("pic"));
                productDetail.setTitle(jsonObject.getString("title"));
                productDetail.setPrice(jsonObject.getInt("price"));
                productDetail.setBazarPrice(jsonObject.getInt("bprice"));
                productDetail.setCount(jsonObject.getInt("tadad"));
                products.add(productDetail);

            }
            ProductAdapter productAdapter =
                    new ProductAdapter(products);
            productRecycler.setAdapter(productAdapter);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupBanners() {
        // Banners are added in array order. A JSONException stops at the failing element, but
        // banners already added stay, because each one is attached as soon as it is parsed.
        if (bannerStepsJson != null) {
            try {
                JSONArray jsonArray = new JSONArray(bannerStepsJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    addBanner(jsonObject.getString("pic"),
                            jsonObject.getString("step"),
                            jsonObject.getString("namestep"),
                            jsonObject.getInt("numstep"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses exactly like the purchase list, with the same keys and the same all-or-nothing
     * adapter, but into the second recycler. It overwrites the shared product fields when it runs.
     */
    private void setupNewProducts() {
        productRecycler = (RecyclerView) findViewById(
                R.id.recyclerview_new_mainactivity);
        productRecycler.setLayoutManager(
                new LinearLayoutManager(
                        G.context,
                        LinearLayoutManager.HORIZONTAL,
                        false));
        products = new ArrayList<>();
        if (newProductsJson == null)
            return;
        try {
            JSONArray jsonArray = new JSONArray(
                    newProductsJson);
            for (int i = 0;
                 i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ProductDetail productDetail = new ProductDetail();
                productDetail.setId(jsonObject.getInt("id"));
                productDetail.setPic(jsonObject.getString("pic"));
                productDetail.setTitle(jsonObject.getString("title"));
                productDetail.setPrice(jsonObject.getInt("price"));
                productDetail.setBazarPrice(jsonObject.getInt("bprice"));
                productDetail.setCount(jsonObject.getInt("tadad"));
                products.add(productDetail);

            }
            ProductAdapter productAdapter =
                    new ProductAdapter(products);
            productRecycler.setAdapter(productAdapter);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from onCreate and after a successful retry. Each call replaces the listeners and the
     * drawer adapter, then refills the slider, header row, banners and both product lists from the
     * static JSON strings.
     */
    private void setupViews() {
        final SliderLayout slider =
                (SliderLayout) findViewById(R.id.slidermahsol);
        // A retry sets the views up again: the slides, shops and banners go first.
        slider.removeAllSliders();
        ((LinearLayout) findViewById(R.id.linearlaout_bg_activity_main_listdokoa)).removeAllViews();
        ((LinearLayout) findViewById(R.id.linearlayout_baners_bg_activitymain)).removeAllViews();
        updateAccountState();
        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when signed out. The confirmation dialog only runs its positive
                // branch on "yes", and the negative button just dismisses it.
                if (loggedIn) {
                    new AlertDialog.Builder(MainActivity.this).
                            setIcon(android.R.drawable.btn_dialog).
                            setMessage("آیا می خواهید از حساب کاربری خود خارج شوید؟").
                            setPositiveButton("بله",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            loggedIn = false;
                                            // clearBasket reads the phone here and the other
                                            // stored value inside itself while building the
                                            // request. It must therefore run before the editor
                                            // below clears both keys, so the request carries the
                                            // old values.
                                            clearBasket(preferences.getString("phone", ""));
                                            SharedPreferences.Editor editor = preferences.edit();
                                            // Putting null removes the key from SharedPreferences.
                                            // Later reads then return the sign-in label default,
                                            // and updateAccountState switches to the signed-out
                                            // look.
                                            editor.putString("phone", null);
                                            // The badge count is zeroed locally at once, without
                                            // waiting for the server reply, so updateBasketCount
                                            // right after shows an empty basket.
                                            editor.putInt("countBasket", 0);
                                            editor.putString("9q9qw7t", "");
                                            editor.commit();
                                            updateBasketCount();
                                            updateAccountState();
                                            drawerLayout.closeDrawer(Gravity.RIGHT);
                                        }
                                    }).
                            setNegativeButton("خیر",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).create().show();
                }
            }
        });
        signLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!loggedIn) {
                    Intent intent = new Intent(G.context, SignInActivity.class);
                    // A result of 1 from this request makes onActivityResult refresh the account
                    // state.
                    startActivityForResult(intent, 2);
                    drawerLayout.closeDrawer(Gravity.RIGHT);

                }
            }
        });

        addAddressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.context, ManageAddressActivity.class);
                startActivity(intent);
                drawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        navigationItems =
                new ArrayList<>();
        navigationItems.add(new IdNamePair(R.mipmap.menulist,
                "مشاهده لیست فروشگاه ها"));
        navigationItems.add(new IdNamePair(R.mipmap.basketblack,
                "مشاهده سبد خرید"));
        navigationItems.add(new IdNamePair(R.mipmap.specification,
                "پی گیری سفارشات"));
        navigationItems.add(new IdNamePair(R.mipmap.useadvice,
                "ارتباط با ما"));
        NavigationAdapter navigationAdapter =
                new NavigationAdapter(MainActivity.this,
                        R.layout.design_listview1_navigation,
                        navigationItems);
        navigationList.setAdapter(navigationAdapter);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.RIGHT);

            }
        });
        // Each slider element needs pic, step1, step2, step3 and namestep. Only pic affects the
        // slide itself, and the rest is kept in stepItems at the matching index.
        if (sliderItemsJson != null) {
            ArrayList<Integer> idsHash = new
                    ArrayList<>();
            try {
                JSONArray jsonArray =
                        new JSONArray(sliderItemsJson);
                // The array is sized to the JSON array, so if an element fails to parse, its entry
                // and all later entries stay null and their slides are not added.
                stepItems = new CategoryItem[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject =
                            jsonArray.getJSONObject(i);
                    String url = jsonObject.getString("pic");
                    stepItems[i] = new CategoryItem();
                    stepItems[i].setStepId(jsonObject.getInt("step1"));
                    stepItems[i].id = jsonObject.getInt("step2");
                    stepItems[i].order = jsonObject.getInt("step3");
                    stepItems[i].name = jsonObject.
                            getString("namestep");
                    DefaultSliderView
                            sliderView = new
                            DefaultSliderView(G.context);
                    sliderView.image(
                            "http:shop.example/w785sf5d/img/activitymain/" +
                                    url);
                    slider.addSlider(sliderView);


                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each header element needs pic and step1. The step id is passed through to the header
        // view unchanged.
        if (headerImagesJson != null) {
            try {
                JSONArray jsonArray =
                        new JSONArray
                                (headerImagesJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject =
                            jsonArray.getJSONObject(i);
                    int stepId =
                            jsonObject.getInt("step1");
                    addHeaderImage(jsonObject.getString("pic"),
                            stepId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Order: purchase list, banners, then new products. Because the new-products call comes
        // last, the shared product fields end up pointing at its list.
        setupPurchaseProducts();
        setupBanners();
        setupNewProducts();
        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        G.context,
                        DasteBandiMahsolatActivitiy.class);
                // The category screen always opens with step1 set to 1, whichever category row is
                // tapped.
                intent.putExtra("step1", 1);
                startActivity(intent);
            }
        });
        basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.context, BasketActivity.class);
                startActivity(intent);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.context, SearchActivitu.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Posts the phone and the stored value as form parameters. A network error opens
     * FailConnectionActivity with request code 11, and a result of 1 there runs setupViews again.
     * A response whose result is success sets countBasket to 0 a second time. Any other result, or
     * malformed JSON, leaves preferences unchanged. The badge itself is redrawn only by the next
     * updateBasketCount call.
     */
    private void clearBasket(String phone) {


        AndroidNetworking.post("https:shop.example/w785sf5d/clear_basket.php")
                .addBodyParameter("ko", "YOUR_API_KEY").addBodyParameter("phone", phone)
                .addBodyParameter("sf5sd5", preferences.getString("9q9qw7t", "")).build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError androidNetworkingError) {
                Intent intent = new Intent(G.context, FailConnectionActivity.class);
                startActivityForResult(intent, 11);
            }

            @Override
            public void onResponse(String jsonString) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // getString throws if the result key is missing, and the catch below handles
                    // that case like a malformed reply.
                    if (jsonObject.getString("result").equals("success")) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("countBasket", 0);
                        editor.commit();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * A nonzero count shows the full basket icon and a visible badge. For example, 1500 becomes
     * the text 1,500 written in Persian digits.
     */
    private void updateBasketCount() {
        if (preferences.getInt("countBasket", 0) != 0) {
            basketButton.setImageResource(R.mipmap.basketfull);
            basketCountText.setVisibility(View.VISIBLE);
            basketCountText.setText(toPersianDigits(
                    preferences.getInt("countBasket", 0) + ""));

        } else {
            basketButton.setImageResource(R.mipmap.basket);
            // Zero is still written as text before the badge is hidden, so it never keeps an old
            // count while hidden.
            basketCountText.setText(toPersianDigits("0"));
            basketCountText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The label shows the stored phone, or the sign-in label when none is stored. loggedIn becomes
     * true only when a phone is stored, which switches to the user icon and shows the signed-in
     * section of the drawer.
     */
    void updateAccountState() {
        accountNameText.setText(preferences.getString("phone", "ورود/ثبت نام"));
        if (preferences.getString("phone", "ورود/ثبت نام") != "ورود/ثبت نام") {
            loggedIn = true;
            signIcon.setImageResource(R.mipmap.user);
            loggedInLayout.setVisibility(View.VISIBLE);
        } else {
            loggedIn = false;
            signIcon.
                    setImageResource(R.mipmap.sign);
            loggedInLayout.setVisibility(View.GONE);
        }
    }
}
