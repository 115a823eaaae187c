/*
 * Shows the comments posted for one product and lets a signed-in user add one. The product id from
 * the launching intent keys both the read request and the insert request. setupViews shows the
 * progress bar, loads the list into the RecyclerView and wires the buttons. Submitting needs a
 * stored phone and non-empty text; without a phone it routes to SignActivity, and a success result
 * from there replays the submit tap. Connection failures open FailConnectionActivity, and its
 * result 1 reruns setupViews.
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

public class AdviceActivity extends AppCompatActivity {

    /**
     * Product id read from the "idmahsol" extra in onCreate and sent with both the read and the
     * insert request.
     */
    private int productId;
    ImageView closeImage;
    SharedPreferences prefs;
    TextView submitText;
    TextView emptyText;
    ProgressBar progressBar;
    LinearLayout submitLayout;
    EditText adviceEdit;
    RecyclerView adviceList;
    private ArrayList<AdviceItem> advices;


    /**
     * Starts with a fresh list before each request, so a reload after a connection retry begins
     * empty instead of appending.
     */
    private void loadAdvices() {
        advices = new ArrayList<>();
        AndroidNetworking.post("https:shop.example/w785sf5d/read_advice.php").addBodyParameter("ko","YOUR_API_KEY")
                .addBodyParameter("idmahsol",productId+"").build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {
                Intent intent = new Intent(G.context, FailConnectionActivity.class);
                startActivityForResult(intent, 11);
            }

            @Override
            public void onResponse(String response) {

                try {
                    // Each element contributes its "advice" string in server order; a non-array
                    // body or a missing key throws into the catch.
                    JSONArray jsonArray = new JSONArray(response);
                    for (int i = 0 ; i < jsonArray.length() ; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        AdviceItem item = new AdviceItem();
                        item.setText(jsonObject.getString("advice"));
                        advices.add(item);
                    }


                    AdviceAdapter adapter = new AdviceAdapter(advices);
                    adviceList.setAdapter(adapter);



                } catch (JSONException e) {
                    // The empty message appears only when parsing failed before any item was
                    // added. An empty array parses without error and just sets an empty adapter.
                    if (advices.size() == 0)
                        emptyText.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }

                // Hides the progress bar after every response that reaches onResponse, whether
                // parsing succeeded or not.
                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
            }
        });

    }



    /**
     * Posts the typed text for this product with the stored phone. The text is sent as typed,
     * without trimming.
     */
    private void submitAdvice() {
        AndroidNetworking.post("https:shop.example/w785sf5d/insert_advice.php").addBodyParameter("ko","YOUR_API_KEY")
                .addBodyParameter("phone",prefs.getString("phone",""))
                .addBodyParameter("idmahsol",productId+"")
                .addBodyParameter("advice", adviceEdit.getText() + "")
        .addBodyParameter("sf5sd5",prefs.getString("9q9qw7t","")+"").build().getAsString(new StringRequestListener() {
            @Override
            public void onError(ANError anError) {
                submitText.setText("افزودن نظر");
                Intent intent = new Intent(G.context, FailConnectionActivity.class);
                startActivityForResult(intent, 11);
            }

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A result equal to the stored phone counts as success and closes the screen.
                    // "before used" shows the already-recorded message, and any other result only
                    // resets the label below.
                    if (jsonObject.getString("result").equals(prefs.getString("phone",""))) {
                        Toast.makeText(G.context, "نظر شما با موفقیت ثبت شد", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    else if (jsonObject.getString("result").equals("before used"))
                        Toast.makeText(G.context, "نظر شما برای این محصول قبلا ثبت شده است!", Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                submitText.setText("افزودن نظر");
            }
        });
    }



    /**
     * Also runs after a connection retry, so it shows the progress bar again before reloading.
     */
    private void setupViews() {
        if (progressBar.getVisibility() == View.GONE)
            progressBar.setVisibility(View.VISIBLE);
        loadAdvices();


        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label serves as a busy flag: a tap while "please wait" is showing returns at
                // once.
                if (submitText.getText().toString().equals("افزودن نظر"))
                    submitText.setText("لطفا صبر کنید...");
                else
                    return;

                // An empty stored phone means the user is not signed up. The label is restored
                // before SignActivity opens with request 4, so the tap replayed in
                // onActivityResult passes the busy check.
                if (!prefs.getString("phone","").equals("")) {
                    if (!adviceEdit.getText().toString().trim().equals("")) {
                        submitAdvice();
                    } else {
                        submitText.setText("افزودن نظر");
                        Toast.makeText(G.context, "لطفا ابتدا نظر حود را وارد نماید!", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(G.context, "ابتدا باید ثبت نام کنید!", Toast.LENGTH_SHORT).show();
                    submitText.setText("افزودن نظر");
                    Intent intent = new Intent(G.context, SignActivity.class);
                    startActivityForResult(intent,4);

                }

            }
        });

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful sign-up the submit tap is replayed, so the comment typed earlier is
        // sent without another tap.
        if (requestCode == 4 && resultCode == 1)
            submitLayout.callOnClick();

        if (requestCode == 11 && resultCode == 1)
            setupViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advice);

        // The launching intent must carry extras; getInt returns 0 when "idmahsol" is absent.
        productId = getIntent().getExtras().getInt("idmahsol");

        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
        emptyText = (TextView)findViewById(R.id.textview_dontfindadvice);
        submitText = (TextView)findViewById(R.id.textview_addadvice);
        closeImage = (ImageView)findViewById(R.id.image_toolbar_close);
        adviceEdit = (EditText)findViewById(R.id.edittext_advice_advice);
        submitLayout = (LinearLayout)findViewById(R.id.linerlayout_sabtadvice_asvice);
        adviceList = (RecyclerView)findViewById(R.id.recyclerview_advice);
        // Comments are listed vertically, top to bottom, in server order.
        adviceList.setLayoutManager(
                new LinearLayoutManager(G.context,LinearLayoutManager.VERTICAL,false));
        progressBar = (ProgressBar)findViewById(R.id.progressbar_bignning_activity);

        setupViews();
    }
}
