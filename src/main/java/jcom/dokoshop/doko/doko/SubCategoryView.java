/*
 * Tappable text row inflated from listview_da_ba. The caller sets step3 and the title text. A tap
 * opens MahsolatActivity with step3 and the shown title as extras, under the same keys BanerView
 * sends for its "step3" action.
 */
package jcom.dokoshop.doko.doko;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubCategoryView extends LinearLayout {

    /**
     * Read at tap time; it defaults to 0 if never set.
     */
    public int step3;
    TextView titleView;
    LinearLayout container;


    public SubCategoryView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflate;
        inflate = (LayoutInflater) context.getSystemService(infService);
        View v = inflate.inflate(R.layout.listview_da_ba, this, true);

        titleView = (TextView) v.findViewById(R.id.textview_listview_da_ba);
        container = (LinearLayout) findViewById(R.id.linearlayout_listview_da_ba);

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openMahsolatActivity = new Intent(G.context, MahsolatActivity.class);
                openMahsolatActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openMahsolatActivity.putExtra("step3", step3);
                // Taken from the text view at tap time, so if the text changes after creation the
                // new text is sent.
                openMahsolatActivity.putExtra("title", titleView.getText().toString());
                G.context.startActivity(openMahsolatActivity);
            }
        });
    }

}
