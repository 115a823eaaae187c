/*
 * Shows the "kod" string passed in the starting intent's extras, with a close icon that acts like
 * the back button.
 */
package jcom.dokoshop.doko.doko;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class SecsessActivity extends AppCompatActivity {
    TextView codeText;

    ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secsess);

        codeText = (TextView)findViewById(R.id.textview_kod);
        Bundle bundle = getIntent().getExtras();
        // The starting intent must carry extras, because the bundle is used without a null check.
        codeText.setText(bundle.getString("kod"));

        closeButton = (ImageView)findViewById(R.id.image_toolbar_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
