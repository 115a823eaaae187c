/*
 * Row view for a purchase list: it inflates the listbuys layout into itself and keeps its number,
 * title, count and price text views package-visible so the list code can fill them.
 */
package jcom.dokoshop.doko.doko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BuyItemView extends LinearLayout {

    TextView numView;
    TextView titleView;
    TextView countView;
    TextView priceView;


    public BuyItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(infService);
        // Attached to this view, so v is this view and the lookups below search the inflated
        // layout.
        View v = inflate.inflate(R.layout.listbuys, this, true);

        numView = (TextView) v.findViewById(R.id.textview_num_buy);
        titleView = (TextView) v.findViewById(R.id.textview_title_buy);
        countView = (TextView) v.findViewById(R.id.textview_tadad_buy);
        priceView = (TextView) v.findViewById(R.id.textview_price_buy);
    }

}
