/*
 * Fills a list with category entries. Each row shows the entry's image, loaded by name from the
 * server's image folder, and the entry's title. Tapping the row opens DasteBandiActivity with the
 * entry's step value.
 */
package jcom.dokoshop.doko.doko;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CategoryAdapter extends ArrayAdapter {
    private int layoutResId;
    private Activity activity;
    private ArrayList<BannerItem> items;
    /**
     * The same list is passed to ArrayAdapter and kept in items, so getView reads exactly the
     * entries the base adapter counts.
     */
    public CategoryAdapter(Activity activity,int layoutResourceId,ArrayList<BannerItem> bannerItems) {
        super(activity, layoutResourceId,bannerItems);
        layoutResId = layoutResourceId;
        this.activity = activity;
        items = bannerItems;
    }

    @Override
    public View getView(int position,View rowView,ViewGroup parent) {
        final BannerItem item = items.get(position);
        // A new row is inflated on every call and the passed-in view is replaced, so rows are
        // never reused.
        rowView = activity.getLayoutInflater().inflate(layoutResId,null);
        ImageView show_item_img = (ImageView)rowView.findViewById(R.id.image_listview_fragment_da_ba_ma);
        TextView show_item_title = (TextView)rowView.findViewById(R.id.textview_listview_fragment_da_ba_ma);
        LinearLayout show_item_linear_layout = (LinearLayout)rowView.findViewById(R.id.linerlayout_listview_fragment_da_ba_ma);

        Picasso.with(G.context)
                .load("http:store.example/w785sf5d/img/activitymain/"+item.getImage())
                .into(show_item_img);

        show_item_title.setText(item.getTitle());
        show_item_linear_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(G.context,DasteBandiActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // DasteBandiActivity receives the entry's step under the key step2.
                i.putExtra("step2",item.getStep());
                G.context.startActivity(i);
            }
        });
        return rowView;
    }
}
