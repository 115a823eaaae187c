/*
 * Shows the user's saved addresses as up to three radio buttons and lets one be deleted or a new
 * one added. setupListeners shows the spinner and calls loadAddresses, which fills the buttons and
 * the parallel addresses list from the server's reply. A delete is confirmed in a dialog. The id
 * is then found by matching the checked button's text against addresses, and deleteAddress posts
 * it. On success the stored address count is lowered and the screen is reopened, which reloads the
 * list. Any failed request opens FailConnectionActivity with request code 11, and a result of 1
 * runs setupListeners again.
 */
package jcom.dokoshop.doko.doko;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageAddressActivity extends AppCompatActivity {

    /**
     * Its checked child decides which address the delete dialog acts on.
     */
    private RadioGroup addressGroup;
    /**
     * The three buttons are filled by position in the server array and made visible only when an
     * entry exists for that slot.
     */
    private RadioButton address1Button;
    private RadioButton address2Button;
    private RadioButton address3Button;
    /**
     * Set from the checked id each time the delete is confirmed, and null when nothing is checked.
     */
    private RadioButton selectedButton;

    ImageView closeButton;
    LinearLayout addAddressButton;
    LinearLayout deleteAddressButton;
    SharedPreferences preferences;
    /**
     * Id and text pairs in server order, cleared and rebuilt on every array reply, so index i
     * matches address button i+1.
     */
    ArrayList<AddressItem> addresses;
    ProgressBar progressBar;
    /**
     * Its text doubles as the busy state: the delete click acts only while it shows the idle
     * label, and every delete reply or error puts that label back.
     */
    TextView deleteText;
    LinearLayout deleteLayout;

    /**
     * Posts the address id with the phone number and a second stored value read from preferences;
     * on success the screen is rebuilt rather than edited in place.
     */
    private void deleteAddress(int addressId) {

        AndroidNetworking.post("https:store.example/w785sf5d/delete_address.php")
                .addBodyParameter("ko", "YOUR_API_KEY")
                .addBodyParameter("phone", preferences.getString("phone", ""))
                .addBodyParameter("id", "" + addressId)
                .addBodyParameter("sf5sd5",preferences.getString("9q9qw7t","")).build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError error) {

                        // Restoring the idle label here is what lets the delete button respond
                        // again after a failed request.
                        deleteText.setText("حذف آدرس");
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        // Request code 11 is matched in onActivityResult, where a result of 1
                        // reloads the list.
                        startActivityForResult(intent,11);

                    }

                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // Any other result string changes nothing, and only the label is reset
                            // below.
                            if(jsonObject.getString("result").equals("success")) {
                                addresses.clear();

                                Toast.makeText(G.context,"با موفقیت حذف شد!",Toast.LENGTH_SHORT).show();

                                SharedPreferences.Editor editor = preferences.edit();
                                // Keeps the stored count in step with the server; for example 3
                                // becomes 2, and a missing key reads as 0 and becomes -1.
                                editor.putInt("numaddress", preferences.getInt("numaddress",0) - 1);
                                editor.commit();

                                // Reopen this screen to show the updated list
                                Intent intent = new Intent(G.context, ManageAddressActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                // With CLEAR_TOP the running instance is finished and a new one is
                                // created, so onCreate fetches the list again from scratch.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after both branches and after a parse failure, so the button never
                        // stays in its busy state once a reply arrives.
                        deleteText.setText("حذف آدرس");

                    }
                });
    }

    /**
     * The server replies either with a status object ("no data", "danger") or with a bare array of
     * addresses, and the array case is reached by the first parse failing.
     */
    private void loadAddresses() {

        AndroidNetworking.post("https:store.example/w785sf5d/read_address.php")
                .addBodyParameter("ko", "YOUR_API_KEY")
                .addBodyParameter("phone", preferences.getString("phone", ""))
                .addBodyParameter("sf5sd5",preferences.getString("9q9qw7t","")).build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError error) {

                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(intent,11);

                    }

                    @Override
                    public void onResponse(String response) {

                        // Hidden on any reply; on a network error it stays shown until the retry
                        // path calls setupListeners.
                        if(progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // INVISIBLE rather than GONE, so the delete row keeps its space in the
                            // layout.
                            if(jsonObject.getString("result").equals("no data"))
                                deleteLayout.setVisibility(View.INVISIBLE);

                            // An invalid account only raises a toast, and the list stays empty.
                            if(jsonObject.getString("result").equals("danger")) {

                                Toast.makeText(G.context,"حساب کاربری نامعتبر! از حساب خود خارج و مجددا وارد شوید!",Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {

                            // Not a status object: the response is the array of addresses
                            addresses.clear();

                            // Parses the same response again as an array, because it was not a
                            // status object.
                            try {
                                JSONArray jsonArray = new JSONArray(response);

                                // Only indexes 0 to 2 are handled, so for five addresses three
                                // buttons are shown and three items are stored, and the list stays
                                // aligned with the buttons.
                                for(int i = 0 ; i <jsonArray.length();i++) {

                                    JSONObject item = jsonArray.getJSONObject(i);

                                    if(i == 0) {
                                        address1Button = (RadioButton)findViewById(R.id.radiobutton_address1_selectaddress);
                                        address1Button.setVisibility(View.VISIBLE);
                                        address1Button.setText(item.getString("address"));
                                        addresses.add(new AddressItem(item.getInt("id"),item.getString("address")));
                                    }

                                    else if(i == 1) {
                                        address2Button = (RadioButton)findViewById(R.id.radiobutton_address2_selectaddress);
                                        address2Button.setVisibility(View.VISIBLE);
                                        address2Button.setText(item.getString("address"));
                                        addresses.add(new AddressItem(item.getInt("id"),item.getString("address")));
                                    }

                                    else if(i == 2) {
                                        address3Button = (RadioButton)findViewById(R.id.radiobutton_address3_selectaddress);
                                        address3Button.setVisibility(View.VISIBLE);
                                        address3Button.setText(item.getString("address"));
                                        addresses.add(new AddressItem(item.getInt("id"),item.getString("address")));
                                    }

                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }


                    }
                });

    }

    /**
     * Called from onCreate and again after the connection screen returns 1. Each call starts a new
     * load, and setOnClickListener replaces the earlier listeners instead of stacking them.
     */
    private void setupListeners() {

        if(progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);

        loadAddresses();

        deleteAddressButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Compares against the idle label, so clicks made while a delete is pending are
                // ignored.
                if(deleteText.getText().equals("حذف آدرس")) {

                    new AlertDialog.Builder(ManageAddressActivity.this)
                            .setIcon(android.R.drawable.btn_dialog)
                            .setTitle("آیا می خواهید این آدرس حذف شود؟")
                            .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    // Switching to the wait text blocks further clicks until
                                    // deleteAddress's reply resets it.
                                    deleteText.setText("لطفا صبر کنید...");

                                    // Returns -1 when no button is checked, and findViewById then
                                    // yields null, which is handled just below.
                                    int selectedId = addressGroup.getCheckedRadioButtonId();
                                    selectedButton = (RadioButton) findViewById(selectedId);

                                    if(selectedButton == null) {
                                        deleteText.setText("حذف آدرس");
                                        return;
                                    }

                                    // Matches by text, not by position, so every stored entry with
                                    // that exact text sends its own delete request.
                                    for(int iterator = 0; iterator < addresses.size(); iterator ++) {
                                        if(selectedButton.getText().toString().equals(addresses.get(iterator).address))
                                            deleteAddress(addresses.get(iterator).addressId);
                                    }

                                }
                            })
                            .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .show();
                }
            }
        });

        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The add screen replaces this one, because finish removes this activity from the
                // back stack.
                Intent intent = new Intent(G.context,AddAddressActivity.class);
                startActivity(intent);
                finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result of 1 from the connection screen reloads; any other result leaves the
        // screen as it was.
        if(requestCode == 11) {
            if(resultCode == 1) {
                setupListeners();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_address_activity);

        closeButton = (ImageView) findViewById(R.id.image_toolbar_close_activity_manage_addreess);
        addAddressButton = (LinearLayout) findViewById(R.id.linearlayout_addaddress_manageaddress);
        deleteAddressButton = (LinearLayout)findViewById(R.id.linearlayout_deleteaddress_manageaddress);
        deleteLayout = (LinearLayout)findViewById(R.id.linearlayout_delete_manageaddress);
        preferences = PreferenceManager.getDefaultSharedPreferences(G.context);

        addresses = new ArrayList<>();

        progressBar = (ProgressBar)findViewById(R.id.progressbar_bignning_activity);
        addressGroup = (RadioGroup)findViewById(R.id.radiogroup_address_selectaddress);
        deleteText = (TextView)findViewById(R.id.textview_delete);

        setupListeners();
    }

    /**
     * Pairs the server id needed for deletion with the text shown on a button.
     */
    private class AddressItem {

        private int addressId;
        private String address;

        AddressItem(int addressId,String address) {

            this.addressId = addressId;
            this.address = address;

        }
    }

}
