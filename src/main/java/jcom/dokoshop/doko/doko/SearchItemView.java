/*
 * Row view for search results: it inflates the listsefarsh layout into itself and keeps its
 * number, title and price text views package-visible for the list code to fill. It has no click
 * handling of its own.
 */
package jcom.dokoshop.doko.doko;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SearchItemView extends LinearLayout {

    TextView numView;
    TextView titleView;
    TextView priceView;


    public SearchItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(infService);
        View v = inflate.inflate(R.layout.listsefarsh, this, true);

        numView = (TextView) v.findViewById(R.id.textview_num_buy);
        titleView = (TextView) v.findViewById(R.id.textview_title_buy);
        priceView = (TextView) v.findViewById(R.id.textview_price_buy);
    }

}
