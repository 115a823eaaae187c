/*
 * Shows a fixed information layout whose only behaviour is a toolbar close button that finishes
 * the activity, returning to the screen that opened it.
 */
package jcom.dokoshop.doko.doko;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class InformationActivity extends AppCompatActivity {
    ImageView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);
        closeButton = (ImageView) findViewById(R.id.image_toolbar_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
