/*
 * Runs a checkout screen. It loads the basket lines and totals, the user's saved addresses, and
 * the delivery days, hours and tariffs from web endpoints, then fills radio buttons and a day
 * spinner with them. The order is placed either as a cash order or by opening an online payment
 * page in the browser. Choices are not kept in fields but written to the default SharedPreferences
 * under keys such as idaddress, time and day, and the order requests read them back from there.
 * initOrderForm starts the three loads and wires the listeners, and a Timer reruns it every 150
 * seconds until the buy button is tapped or the activity is destroyed. Every network error opens
 * FailConnectionActivity with request code 11, and a result of 1 from it reruns initOrderForm.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAdresssActivity extends AppCompatActivity {

    private RadioButton address1Button;
    private RadioButton address2Button;
    private RadioButton time1Button;
    private RadioButton time2Button;
    private RadioButton time3Button;
    private RadioButton time4Button;
    private RadioButton time5Button;
    private RadioButton address3Button;
    private RadioButton onlinePayButton;
    private RadioButton cashPayButton;
    /**
     * These three are resolved from their group's checked id inside the listeners and the buy
     * handler, then compared by text; they are not kept in step with the groups otherwise.
     */
    private RadioButton selectedAddressButton;
    private RadioButton selectedTimeButton;
    private RadioButton selectedPayButton;
    private RadioGroup addressGroup;
    private RadioGroup timeGroup;
    private RadioGroup payGroup;
    TextView totalPriceText ;
    ProgressBar loadingBar;
    ProgressBar waitBar;
    TextView sendPriceText;
    LinearLayout basketLayout;
    LinearLayout buyLayout;
    TextView buyStatusText;
    ImageView closeButton;
    /**
     * Pairs an address id with the exact text shown on its radio button, so the address-group
     * listener can map a checked button back to the id by comparing texts.
     */
    private class AddressItem {
        AddressItem(int id, String address){
            this.id = id;
            this.address = address;
        }
        private int id;
        private String address;
    }
    /**
     * Counts finished loads since the last initOrderForm; basket, addresses and delivery options
     * each add one on a parsed response, and hideLoadingIfReady acts when it reaches 2.
     */
    short loadStep;
    /**
     * Delivery tariffs in the same order as dayLabels, so the spinner position picks the matching
     * tariff.
     */
    Integer [] tariffs;
    /**
     * Stays null until the day spinner reports a selection; string concatenation then sends the
     * text "null" as the tar parameter.
     */
    Integer selectedTariff;
    Spinner productSpinner ;
    HorizontalScrollView timeScroll;
    HorizontalScrollView addressScroll;
    String [] dayLabels ;
    String [] timeHours ;
    String [] timeSlots ;
    /**
     * Points at whichever of timeHours or timeSlots is currently on the time buttons, so the
     * time-group listener matches against the list the user sees.
     */
    String [] activeTimes;
    /**
     * Cleared and refilled on every address response, so periodic reloads do not pile up
     * duplicates.
     */
    ArrayList<AddressItem> addresses ;
    SharedPreferences prefs;
    Timer refreshTimer ;
    /**
     * Set only when a reload starts after the loading bar was already hidden; loadBasket then
     * clears rows again when the response arrives.
     */
    boolean refreshing ;
    /**
     * Set when the delivery response reports payment model 0, which also hides the online payment
     * option.
     */
    boolean forceLocalPayment = false;

    /**
     * Asks the server to empty the basket of the given phone, sending the value stored under
     * 9q9qw7t as sf5sd5. Only a result of success resets the local countBasket counter to 0; any
     * other result leaves the counter as it is.
     */
    private void clearBasket(String phone){
        String token= prefs.getString("9q9qw7t","");
        AndroidNetworking.post("https:store.example/w785sf5d/clear_basket.php")
                .addBodyParameter("ko","API_KEY_PLACEHOLDER")
                .addBodyParameter("phone",phone)
                .addBodyParameter("sf5sd5",token)
                .build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {
                Intent intent = new Intent(G.context,FailConnectionActivity.class);
                startActivityForResult(intent,11);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject= new JSONObject(response);
                    // A malformed reply falls into the catch below and leaves countBasket
                    // unchanged.
                    if(jsonObject.getString("result").equals("success")){
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("countBasket",0);
                        editor.commit();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    //*******load basket items from web service
    private void loadBasket(){
        // Clears rows as soon as the request goes out, so the list stays empty while the request
        // is pending and after an error.
        basketLayout.removeAllViews();
        AndroidNetworking.post("https:store.example/w785sf5d/read_basket.php")
                .addBodyParameter("ko","API_KEY_PLACEHOLDER")
                .addBodyParameter("phone",prefs.getString("phone",""))
                .addBodyParameter("shar",prefs.getString("shar",""))
                .build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {
                basketLayout.removeAllViews();
                Intent intent = new Intent(G.context,FailConnectionActivity.class);
                startActivityForResult(intent,11);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // Views added by another overlapping reload since the request left are removed
                    // here before the new rows go in.
                    if(refreshing){
                        basketLayout.removeAllViews();
                    }
                    // Stops one short of the end because the server puts the totals object last.
                    // For example, a five-element array gives four basket rows numbered 1 to 4.
                    for(int i=0;i<jsonArray.length()-1;i++){
                        JSONObject obj = jsonArray.getJSONObject(i);
                        // Line total is computed as int price times int tadad before formatting.
                        // For example, price 12000 and tadad 2 give "24000", which is shown as
                        // 24,000 in Persian digits. The quantity itself is also run through
                        // formatPrice.
                        addBasketRow(""+(i+1),""+formatPrice(""+obj.getInt("price")*obj.getInt("tadad")),
                                formatPrice(obj.getString("tadad")),obj.getString("title"));
                    }
                    // The last element holds ghematkol, the grand total, and kra, the delivery
                    // charge; both get the currency suffix.
                    JSONObject totals = jsonArray.getJSONObject(jsonArray.length()-1);
                    totalPriceText.setText(formatPrice(totals.getString("ghematkol")) + " تومان");
                    sendPriceText.setText(formatPrice(totals.getString("kra")) + " تومان" );
                    // Counted only after a fully parsed response; a JSON error skips the count,
                    // and the loading bar may then stay visible.
                    loadStep++;
                    hideLoadingIfReady();
                } catch (JSONException e) {
                    e.printStackTrace();
                    basketLayout.removeAllViews();
                }
            }
        });
    }
    //***********load user addresses from Web service
    private void loadAddresses(){
        AndroidNetworking.post("https:store.example/w785sf5d/read_address.php")
                .addBodyParameter("ko","API_KEY_PLACEHOLDER")
                .addBodyParameter("phone",prefs.getString("phone",""))
                .addBodyParameter("sf5sd5",prefs.getString("9q9qw7t",""))
                .build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {
                Intent intent = new Intent(G.context, FailConnectionActivity.class);
                startActivityForResult(intent,11);
            }

            @Override
            public void onResponse(String response) {
            // Runs before parsing, so a malformed response leaves the list empty and address
            // selection maps to nothing.
            addresses.clear();
                try {
                    JSONArray jobject = new JSONArray(response);
                    for (int i = 0; i < jobject.length(); i++) {
                        JSONObject js = jobject.getJSONObject(i);
                        // Only the first three addresses get a button; later entries are neither
                        // shown nor added to the list.
                        if (i == 0) {
                            address1Button = (RadioButton) findViewById(R.id.radiobutton_address1_selectaddress);
                            address1Button.setText(js.getString("address"));
                            // The checked-change listener does not fire for a button that is
                            // already checked, so a preselected first address has its id stored
                            // here directly.
                            if (address1Button.isChecked()) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("idaddress", js.getInt("id"));
                                editor.commit();
                            }
                            addresses.add(new AddressItem(js.getInt("id"), js.getString("address")));
                        } else if (i == 1) {
                            address2Button = (RadioButton) findViewById(R.id.radiobutton_address2_selectaddress);
                            address2Button.setVisibility(View.VISIBLE);
                            address2Button.setText(js.getString("address"));
                            addresses.add(new AddressItem(js.getInt("id"), js.getString("address")));
                        } else if (i == 2) {
                            address3Button = (RadioButton) findViewById(R.id.radiobutton_address3_selectaddress);
                            address3Button.setVisibility(View.VISIBLE);
                            address3Button.setText(js.getString("address"));
                            addresses.add(new AddressItem(js.getInt("id"), js.getString("address")));

                        }
                    }
                    loadStep++;
                    hideLoadingIfReady();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Scrolls at once and again in a posted runnable; the posted call runs after the
                // pending layout pass, when the new button texts have set the content width.
                addressScroll.fullScroll(View.FOCUS_RIGHT);
                addressScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        addressScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });
            }
        });
    }
    //********load delivery options time & days & price
    private void loadDeliveryOptions(){
        AndroidNetworking.post("https:store.example/w785sf5d/time.php")
                .addBodyParameter("ko","API_KEY_PLACEHOLDER")
                .addBodyParameter("shar",prefs.getString("shar",""))
                .build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {
                Intent intent = new Intent(G.context, FailConnectionActivity.class);
                startActivityForResult(intent,11);
            }
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray days = obj.getJSONArray("days");
                    JSONArray hours= obj.getJSONArray("time");
                    JSONArray slots= obj.getJSONArray("timekol");
                    JSONArray price= obj.getJSONArray("tar");
                    // Model 0 turns online payment off for this session: the online option is
                    // hidden and the cash option is checked.
                    int payM = obj.getInt("model");
                    if(payM==0){
                        onlinePayButton.setChecked(false);
                        onlinePayButton.setVisibility(View.GONE);
                        payGroup.check(R.id.radiobutton_pay2_selectaddress);
                        forceLocalPayment= true;
                    }
                    // Arrays are rebuilt on every reload, so their lengths always follow the
                    // latest response.
                    dayLabels = new String [days.length()];
                    timeHours = new String [hours.length()];
                    timeSlots = new String[slots.length()];
                    tariffs = new Integer[price.length()];
                    for(int i=0;i<price.length();i++){
                        tariffs[i]=price.getInt(i);
                    }
                    for (int i =0 ; i<days.length();i++){
                        dayLabels[i] = days.getString(i);
                    }
                    for (int i =0 ; i<hours.length();i++){
                        timeHours[i] = hours.getString(i);
                    }
                    for (int i =0 ; i<slots.length();i++){
                        timeSlots[i] = slots.getString(i);
                    }
                    // Today's hours are shown first by default; the spinner listener may replace
                    // them once it reports its initial selection.
                    setupDaySpinner();
                    showHourOptions();
                    loadStep++;
                    hideLoadingIfReady();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    //***********hide the loading bar once two of the loads have finished
    private void hideLoadingIfReady(){
        // Fires when the counter hits exactly 2, which is after any two of the three loads. For
        // example, basket and addresses done with delivery options still pending hides the bar.
        // The third load then raises the counter to 3, and the bar is not touched again.
        if(loadStep==2 && loadingBar.getVisibility()==View.VISIBLE){
            loadingBar.setVisibility(View.GONE);
        }
    }
    //***********show hours of today delivery
    private void showHourOptions(){
     // Assigns activeTimes and tests its length in one step, so the listener matches against
     // today's hours from here on.
     if((activeTimes = timeHours).length>0) {
         for (int i = 0; i < timeHours.length; i++) {
             if (i == 0) {
                 time1Button.setVisibility(View.VISIBLE);
                 time1Button.setText(" ساعت " + timeHours[i]);
                 // The first hour is checked and stored as time immediately, so a valid time is
                 // saved even if the user never taps a time button. Entries past the fifth are
                 // ignored because only five buttons exist.
                 time1Button.setChecked(true);
                 SharedPreferences.Editor editor = prefs.edit();
                 editor.putString("time", timeHours[i]);
                 editor.commit();
             } else if (i == 1) {
                 time2Button.setVisibility(View.VISIBLE);
                 time2Button.setText(" ساعت " + timeHours[i]);
             } else if (i == 2) {
                 time3Button.setVisibility(View.VISIBLE);
                 time3Button.setText(" ساعت " + timeHours[i]);
             }else if (i == 3) {
                 time4Button.setVisibility(View.VISIBLE);
                 time4Button.setText(" ساعت " + timeHours[i]);
             }else if (i == 4) {
                 time5Button.setVisibility(View.VISIBLE);
                 time5Button.setText(" ساعت " + timeHours[i]);
             }

         }
     }else {
         // With no hours left today, the end-of-time notice is shown and an empty time is stored.
         // The time buttons stay hidden, which the buy handler reads as no time chosen.
         TextView textView = (TextView) findViewById(R.id.textview_endtime_selectactivity);
         textView.setVisibility(View.VISIBLE);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("time", "");
         editor.commit();
     }
        // Repeats the scroll after layout for the same reason as the address scroll.
        timeScroll.fullScroll(View.FOCUS_RIGHT);
        timeScroll.post(new Runnable() {
            @Override
            public void run() {
                timeScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }
    //********show delivery hours for next days
    private void showSlotOptions(){
        if((activeTimes = timeSlots).length>0) {
            for (int i = 0; i < timeSlots.length; i++) {
                if (i == 0) {
                    // A first slot longer than 25 characters is shown as its raw text without the
                    // hour prefix, and a fixed label is stored as time instead of the slot text.
                    // Because the listener matches only prefixed texts, selecting this button
                    // never rewrites time.
                    if(timeSlots[i].length()>25){
                        time1Button.setVisibility(View.VISIBLE);
                        time1Button.setText(timeSlots[i]);
                        time1Button.setChecked(true);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("time", "پست پیشتاز");
                        editor.commit();
                    }else {
                        time1Button.setVisibility(View.VISIBLE);
                        time1Button.setText(" ساعت " + timeSlots[i]);
                        time1Button.setChecked(true);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("time", timeSlots[i]);
                        editor.commit();
                    }
                } else if (i == 1) {
                    time2Button.setVisibility(View.VISIBLE);
                    time2Button.setText(" ساعت " + timeSlots[i]);
                } else if (i == 2) {
                    time3Button.setVisibility(View.VISIBLE);
                    time3Button.setText(" ساعت " + timeSlots[i]);
                } else if (i == 3) {
                    time4Button.setVisibility(View.VISIBLE);
                    time4Button.setText(" ساعت " + timeSlots[i]);
                } else if (i == 4) {
                    time5Button.setVisibility(View.VISIBLE);
                    time5Button.setText(" ساعت " + timeSlots[i]);
                }
            }
        }else {
           // An empty slot list is treated like a failed connection: the retry screen opens and
           // its result can reload the whole form.
           Intent intent = new Intent(G.context,FailConnectionActivity.class);
            startActivityForResult(intent,11);
        }
        timeScroll.fullScroll(View.FOCUS_RIGHT);
        timeScroll.post(new Runnable() {
            @Override
            public void run() {
                timeScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }
    //******************setup days
    private void setupDaySpinner() {
        // The spinner shows dayLabels. Android also reports the initial position once the spinner
        // is laid out, so the first day's tariff, time list and day value are stored without user
        // action.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, dayLabels);
        Spinner daySpinner = (Spinner) findViewById(R.id.spinner_days_selectaddress);
        daySpinner.setAdapter(adapter);

        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                timeScroll.fullScroll(View.FOCUS_RIGHT);
                timeScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        timeScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                });
                // Position indexes both arrays, which assumes the server sent at least as many
                // tariffs as days.
                selectedTariff = tariffs[arg2];
                if (daySpinner.getItemAtPosition(arg2).toString().equals("امروز")) {
                    // All five buttons are hidden before refilling, so a shorter new list does not
                    // leave buttons from the previous day visible.
                    time1Button.setVisibility(View.GONE);
                    time2Button.setVisibility(View.GONE);
                    time3Button.setVisibility(View.GONE);
                    time4Button.setVisibility(View.GONE);
                    time5Button.setVisibility(View.GONE);
                    showHourOptions();
                }else {
                    time1Button.setVisibility(View.GONE);
                    time2Button.setVisibility(View.GONE);
                    time3Button.setVisibility(View.GONE);
                    time4Button.setVisibility(View.GONE);
                    time5Button.setVisibility(View.GONE);
                    showSlotOptions();
                    // The end-of-time notice belongs only to today's list, so it is hidden
                    // whenever another day is chosen.
                    TextView textView = (TextView)findViewById(R.id.textview_endtime_selectactivity);
                    textView.setVisibility(View.GONE);
                }
                // One specific day label is stored under day as a different fixed string; every
                // other label is stored as it appears in the spinner.
                if (daySpinner.getItemAtPosition(arg2).toString().equals("طی چند روز آینده")){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("day", "روز های آینده");
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("day", daySpinner.getItemAtPosition(arg2).toString());
                    editor.commit();
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {


            }
        });
    }
    //*********load order data and set up the purchase form
    private void initOrderForm(){
        // Resets the waiting state from an earlier tap, so a reload after a failed order makes the
        // buy button usable again.
        if(waitBar.getVisibility()==View.VISIBLE){
            waitBar.setVisibility(ProgressBar.INVISIBLE);
        }
        buyStatusText.setText("تایید و پرداخت");
        // On the very first call the bar's state comes from the layout; later calls turn it back
        // on only after a previous load hid it.
        if(loadingBar.getVisibility()==View.GONE){
            loadingBar.setVisibility(View.VISIBLE);
            refreshing= true;
        }
        //*********workFlow
        loadStep=0;
        // The three requests run concurrently and finish in any order; each one adds to loadStep
        // on success.
        loadBasket();
        loadAddresses();
        loadDeliveryOptions();
        //*****other item
        addressGroup = (RadioGroup) findViewById(R.id.radiogroup_address_selectaddress);
        timeGroup = (RadioGroup) findViewById(R.id.radiogroup_time_selectaddress);
        payGroup = (RadioGroup) findViewById(R.id.radiogroup_pay_selectaddress);
        // Listeners are set again on every reload; each set call replaces the previous listener
        // rather than adding another.
        addressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int selid= addressGroup.getCheckedRadioButtonId();
                selectedAddressButton= (RadioButton) findViewById(selid);
                for (int j =0; j<addresses.size(); j++){
                    // Every entry is scanned without breaking out, so if two addresses share the
                    // same text, the id of the later one wins.
                    if(selectedAddressButton.getText().toString().equals(addresses.get(j).address)){
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("idaddress",addresses.get(j).id);
                        editor.commit();
                    }
                }
            }
        });
        timeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int selid= timeGroup.getCheckedRadioButtonId();
                selectedTimeButton= (RadioButton) findViewById(selid);
                // Button text is matched against the prefix plus each entry of the list currently
                // shown; the first slot drawn without the prefix never matches.
                for (int j =0; j<activeTimes.length; j++){
                    if(selectedTimeButton.getText().toString().equals(" ساعت "+activeTimes[j])){
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("time",activeTimes[j]);
                        editor.commit();
                    }
                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Tapping buy stops the periodic reload for good, so the form no longer changes while an
        // order is being placed.
        buyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // time1Button becomes visible only when the list on show has at least one entry,
                // so a hidden first button means no time is available.
                if(time1Button.getVisibility()!=View.VISIBLE){
                    Toast.makeText(G.context,"لطفا زمان تحویل رو انتخاب نمایید!",Toast.LENGTH_LONG).show();
                }else {
                    // With online payment switched off (model 0) only cash is checked: the order is placed below.
                    if(forceLocalPayment && onlinePayButton.isChecked()){
                        refreshTimer.cancel();
                        // A visible wait bar marks an order already in flight, so repeated taps
                        // return here instead of sending a second order.
                        if(waitBar.getVisibility()==View.VISIBLE){
                            return;
                        }else {
                            waitBar.setVisibility(View.VISIBLE);
                        }
                        buyStatusText.setText("لطفا صبر کنید...");
                        // A random id from 0 to Integer.MAX_VALUE minus 1 links the pay request,
                        // the clearpay call and the payment page URL.
                        int paymentId = new SecureRandom().nextInt(Integer.MAX_VALUE);
                        AndroidNetworking.post("https:store.example/w785sf5d/pay.php")
                                .addBodyParameter("ko","API_KEY_PLACEHOLDER")
                                .addBodyParameter("phone",prefs.getString("phone",""))
                                .addBodyParameter("idaddress",""+prefs.getInt("idaddress",0))
                                .addBodyParameter("time",prefs.getString("time",""))
                                .addBodyParameter("day",prefs.getString("day",""))
                                .addBodyParameter("tar",""+selectedTariff)
                                .addBodyParameter("jpay",""+paymentId)
                                .addBodyParameter("shar",prefs.getString("shar",""))
                                .addBodyParameter("sf5sd5",prefs.getString("9q9qw7t",""))
                                .build().getAsString(new StringRequestListener() {
                            @Override
                            public void onError(ANError anError) {
                                Intent intent = new Intent(G.context,FailConnectionActivity.class);
                                startActivityForResult(intent,11);
                            }
                            @Override
                            public void onResponse(String response) {
                              try {
                                  JSONObject obj = new JSONObject(response);
                                  // Only yes leads on to the browser; any other reply falls
                                  // through to the general order path below.
                                  if (obj.getString("result").equals("yes")) {
                                      AndroidNetworking.post("https:store.example/w785sf5d/clearpay.php")
                                              .addBodyParameter("ko","API_KEY_PLACEHOLDER")
                                              .addBodyParameter("phone",prefs.getString("phone",""))
                                              .addBodyParameter("jpay",""+paymentId)
                                              .addBodyParameter("sf5sd5",prefs.getString("9q9qw7t",""))
                                              .build().getAsString(new StringRequestListener() {
                                          @Override
                                          public void onError(ANError anError) {

                                          }
                                          @Override
                                          public void onResponse(String response) {
                                          }
                                      });
                                      String url ="https:store.example/PayPage/page1pay.php?ooo="+paymentId;
                                      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                      browserIntent.setData(Uri.parse(url));
                                      startActivity(browserIntent);
                                      finish();
                                  }
                              } catch (JSONException e) {
                                  e.printStackTrace();
                              }
                            }
                        });
                    }
                    // Cancelling a Timer that is already cancelled has no effect, so reaching this
                    // after the branch above is harmless.
                    refreshTimer.cancel();
                    if(waitBar.getVisibility()==View.VISIBLE){
                        return;
                    }else {
                        waitBar.setVisibility(View.VISIBLE);
                    }
                    buyStatusText.setText("لطفا صبر کنید...");
                    // The choice is made by comparing the checked button's text with the two
                    // option labels, so editing those texts in the layout changes which request is
                    // sent.
                    int selid= payGroup.getCheckedRadioButtonId();
                    selectedPayButton= (RadioButton) findViewById(selid);
                    // The cash-on-delivery label sends the order straight to the order-insert
                    // endpoint with the stored address id, time, day and tariff.
                    if(selectedPayButton.getText().toString().equals("پرداخت در محل (کارتخوان/ پول نقد)")){
                        AndroidNetworking.post("https:store.example/w785sf5d/insert_sefarsh.php")
                                .addBodyParameter("ko", "API_KEY_PLACEHOLDER")
                                .addBodyParameter("phone", prefs.getString("phone", ""))
                                .addBodyParameter("idaddress", "" + prefs.getInt("idaddress", 0))
                                .addBodyParameter("time", prefs.getString("time", ""))
                                .addBodyParameter("day", prefs.getString("day", ""))
                                .addBodyParameter("tar", "" + selectedTariff)
                                .addBodyParameter("shar", prefs.getString("shar", ""))
                                .addBodyParameter("sf5sd5", prefs.getString("9q9qw7t", ""))
                                .build().getAsString(new StringRequestListener() {
                            @Override
                            public void onError(ANError anError) {
                                Intent intent = new Intent(G.context, FailConnectionActivity.class);
                                startActivityForResult(intent, 11);
                            }
                            @Override

                            public void onResponse(String response) {
                                try {
                                    JSONObject obj = new JSONObject(response);
                                    // Any result other than save failed is treated as the order
                                    // code and passed to SecsessActivity as kod. Only in that case
                                    // is the server basket cleared.
                                    if (!obj.getString("result").equals("save failed")) {
                                        Intent intent = new Intent(G.context,SecsessActivity.class);
                                        intent.putExtra("kod", obj.getString("result"));
                                        startActivity(intent);
                                        // clearBasket runs its request after this activity has
                                        // started the next screen, so only its preference update
                                        // depends on the reply.
                                        clearBasket(prefs.getString("phone",""));
                                        finish();
                                    }else {
                                        Intent intent = new Intent(G.context,SecsessActivity.class);
                                        intent.putExtra("kod", obj.getString("result"));
                                        startActivity(intent);
                                        finish();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else if(selectedPayButton.getText().toString().equals("پرداخت با در گاه الکترونیکی")) {
                        // Same id scheme as above: one random value ties together the pay request,
                        // clearpay and the page opened in the browser.
                        int paymentId= new SecureRandom().nextInt(Integer.MAX_VALUE);
                        AndroidNetworking.post("https:store.example/w785sf5d/pay.php")
                                .addBodyParameter("ko","API_KEY_PLACEHOLDER")
                                .addBodyParameter("phone",prefs.getString("phone",""))
                                .addBodyParameter("idaddress",""+prefs.getInt("idaddress",0))
                                .addBodyParameter("time",prefs.getString("time",""))
                                .addBodyParameter("day",prefs.getString("day",""))
                                .addBodyParameter("tar",""+selectedTariff)
                                .addBodyParameter("jpay",""+paymentId)
                                .addBodyParameter("shar",prefs.getString("shar",""))
                                .addBodyParameter("sf5sd5",prefs.getString("9q9qw7t",""))
                                .build().getAsString(new StringRequestListener() {
                            @Override
                            public void onError(ANError anError) {
                                Intent intent = new Intent(G.context,FailConnectionActivity.class);
                                startActivityForResult(intent,11);
                            }
                            @Override
                            public void onResponse(String response) {
                              try {
                                  JSONObject obj = new JSONObject(response);
                                  if (obj.getString("result").equals("yes")) {
                                      // Both callbacks of this follow-up request are empty, so its
                                      // outcome never affects the flow.
                                      AndroidNetworking.post("https:store.example/w785sf5d/clearpay.php")
                                              .addBodyParameter("ko","API_KEY_PLACEHOLDER")
                                              .addBodyParameter("phone",prefs.getString("phone",""))
                                              .addBodyParameter("jpay",""+paymentId)
                                              .addBodyParameter("sf5sd5",prefs.getString("9q9qw7t",""))
                                              .build().getAsString(new StringRequestListener() {
                                          @Override
                                          public void onError(ANError anError) {

                                          }
                                          @Override
                                          public void onResponse(String response) {
                                          }
                                      });
                                      // The payment id is passed as the ooo query parameter of the
                                      // page opened in the browser.
                                      String url ="https:store.example/PayPage/page1pay.php?ooo="+paymentId;
                                      Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                      browserIntent.setData(Uri.parse(url));
                                      startActivity(browserIntent);
                                      finish();
                                      // Returns so that the recovery steps below run only when the
                                      // server refused the payment or the reply could not be
                                      // parsed.
                                      return;
                                  }
                              } catch (JSONException e) {
                                  e.printStackTrace();
                              }
                              // Hides the wait bar and restores the idle label so the user can try
                              // again; the refresh timer stays cancelled.
                              waitBar.setVisibility(View.INVISIBLE);
                              buyStatusText.setText("تایید و پرداخت");
                              Toast.makeText(G.context,"مشکل برقراری ارتباط با سرور!",Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            }
        });

    }
    //*******formatting prices
    private String formatPrice(String op){
        // Counts the separators needed: one per full group of three digits, minus one when the
        // length divides by three exactly. For example, length 7 gives 2 and length 6 gives 1.
        int commas;
        if(op.length()%3==0) {
            commas = op.length() / 3 - 1;
        }else {
            commas = op.length() / 3;
        }
        char[] words = new char[op.length()];
        op.getChars(0,op.length(),words,0);
        int commaCount =0;
        int digitCount =0;
        int wCount=0;
        char[] out = new char[commas+op.length()];
        // Fills the output from the right. After every third digit, the next slot gets a comma.
        // For example, 1234567 fills 7, 6, 5, then a comma, then 4, 3, 2, then a comma, then 1,
        // giving 1,234,567.
        for(int i=1;i<=op.length()+commas;i++){
            if(commaCount!=0){
                out[out.length-i]=',';
                commaCount=0;
            }else {
                digitCount++;
                if(digitCount%3==0){
                    wCount++;
                    out[out.length-i]=words[words.length-wCount];
                    commaCount++;
                }else {
                    wCount++;
                    out[out.length-i]=words[words.length-wCount];

                }
            }
        }
        //**English number to Persian numbers
        String outst = "" ;
        // Each ASCII digit is mapped to its Persian form one by one; commas and any other
        // characters are copied unchanged.
        for (int i=0;i<out.length;i++){
            if(out[i]=='0'){
                out[i]= '۰';
            }
            else if(out[i]=='1') {
                out[i]= '۱';
            }
            else if(out[i]=='2') {
                out[i]= '۲';
            }

            else if(out[i]=='3') {
                out[i]= '۳';
            }

            else if(out[i]=='4') {
                out[i]= '۴';
            }

            else if(out[i]=='5') {
                out[i]= '۵';

            }

            else if(out[i]=='6') {
                out[i]= '۶';

            }

            else if(out[i]=='7') {
                out[i]= '۷';
            }

            else if(out[i]=='8') {
                out[i]= '۸';
            }

            else if(out[i]=='9'){
                out[i]= '۹';
            }
            outst+=out[i];
        }
        return outst;
    }
    //***********add basket items   to  user interface
    private void addBasketRow(String numn, String pricen, String tedaden, String titlen){
        // Builds one BuyItemView per basket line and appends it, so row order follows the server
        // array order.
        BuyItemView temp = new BuyItemView(G.context);
        temp.numView.setText(numn);
        temp.priceView.setText(pricen);
        temp.countView.setText(tedaden);
        temp.titleView.setText(titlen);
        basketLayout.addView(temp);
    }
    //*********reload the form after a failed connection was retried
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 11 with result 1 from the retry screen reloads the form; any other result
        // leaves the screen as it is.
        if(requestCode==11){
            if(resultCode==1){
                initOrderForm();
            }
        }
    }
    //**********on create activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_adress);
        //********initialize class fields
        addresses = new ArrayList<>();
        // All choices and credentials are read from and written to this shared preference store,
        // which is what keeps the listeners and the order requests in agreement.
        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
       productSpinner = (Spinner) findViewById(R.id.spinner_rang_mahsol);
        closeButton = (ImageView) findViewById(R.id.image_toolbar_close_activity_selec_address);
        time1Button = (RadioButton) findViewById(R.id.radiobutton_time1_selectaddress);
        time2Button = (RadioButton) findViewById(R.id.radiobutton_time2_selectaddress);
        time3Button = (RadioButton) findViewById(R.id.radiobutton_time3_selectaddress);
        time4Button = (RadioButton) findViewById(R.id.radiobutton_time4_selectaddress);
        time5Button = (RadioButton) findViewById(R.id.radiobutton_time5_selectaddress);
        onlinePayButton = (RadioButton) findViewById(R.id.radiobutton_pay1_selectaddress);
        cashPayButton = (RadioButton) findViewById(R.id.radiobutton_pay2_selectaddress);
        totalPriceText = (TextView) findViewById(R.id.textview_price_kol);
        loadingBar = (ProgressBar)findViewById(R.id.progressbar_bignning_activity);
        basketLayout = (LinearLayout) findViewById(R.id.linearlayout_buys_selectaddress);
        buyLayout = (LinearLayout)findViewById(R.id.linerlayou_buy_selectaddress);
        waitBar = (ProgressBar)findViewById(R.id.progressBar_wate);
        buyStatusText =(TextView)findViewById(R.id.textview_buyfinal);
        sendPriceText =(TextView)findViewById(R.id.textview_price_send);
        timeScroll = (HorizontalScrollView) findViewById(R.id.horezontalscrollview_time_selectaddress);
        addressScroll = (HorizontalScrollView) findViewById(R.id.horezontal_scrollview_addresses);

        refreshing= false;
        forceLocalPayment=false;
        //************reload the form periodically to refresh prices
        refreshTimer = new Timer();
        // The first run after 1 ms performs the initial load; later runs every 150000 ms, that is
        // 150 seconds, reload basket, addresses and delivery options.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The Timer calls run on a background thread, while initOrderForm touches views,
                // so each call is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initOrderForm();
                    }
                });
            }
        },1,150000);
    }

    @Override
    protected void onDestroy() {
        // Stops the periodic reload so no further form loads are queued for a destroyed activity.
        refreshTimer.cancel();
        super.onDestroy();
    }

}
