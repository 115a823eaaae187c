/*
 * Shows a product's gallery in a slider. The product id from the launching intent's "id" extra is
 * posted to the read_galary endpoint, and each returned "pic" name becomes one slide. Auto-cycling
 * is stopped, so the user moves between images by hand. A network error opens
 * FailConnectionActivity under request code 11, and a result of 1 repeats the load.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderActivity extends AppCompatActivity {

    SliderLayout sliderLayout;
    ImageView closeButton;

    int productId;

    /**
     * The close listener is set here, right after the request is queued, so it works before any
     * response arrives.
     */
    private void loadGallery() {
        AndroidNetworking.post("https:shop.example/"+ "w785sf5d" + "/read_galary.php")
                .addBodyParameter("ko","YOUR_API_KEY")
                .addBodyParameter("id", productId + "")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONArray array = new JSONArray(response);
                            // An empty array adds no slides. A parse error partway through keeps
                            // the slides already added.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                String pic = object.getString("pic");

                                //slider
                                DefaultSliderView sliderView = new DefaultSliderView(G.context);
                                // pic is appended to the gallery image path unchanged, so it must
                                // be a bare file name.
                                sliderView.image("http:shop.example/" + "w785sf5d" + "/img/galary/" + pic);

                                sliderLayout.stopAutoCycle();
                                sliderLayout.addSlider(sliderView);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Intent intent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(intent, 11);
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
        if (requestCode == 11 && resultCode == 1) {
            loadGallery();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);

        // Read before loadGallery, which posts it as a string (42 becomes "42"). The launching
        // intent must supply an int "id" extra.
        productId = getIntent().getExtras().getInt("id");

        sliderLayout = findViewById(R.id.slidermahsol);
        closeButton = findViewById(R.id.image_toolbar_close);

        loadGallery();
    }
}
