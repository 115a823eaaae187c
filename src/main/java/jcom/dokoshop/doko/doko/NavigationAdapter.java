/*
 * Builds the rows of a navigation list from IdNamePair items, each row showing an icon and a
 * label. A tap on a row launches an activity chosen by matching the row's label text. The orders
 * entry first reads the "phone" preference, which SignActivity and SignInActivity write after
 * login. If that preference is empty, it sends the user to SignActivity instead.
 */
package jcom.dokoshop.doko.doko;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class NavigationAdapter extends ArrayAdapter{

    private Activity activity;
    /**
     * The same list is handed to the superclass, and getView reads positions from it directly.
     */
    private ArrayList<IdNamePair> items;
    private int layoutId;

    /**
     * This field is reassigned on every row click, just before the phone lookup.
     */
    SharedPreferences prefs;

    public NavigationAdapter(Activity activity, int layoutId, ArrayList<IdNamePair> item) {
        super(activity, layoutId, item);

        this.layoutId = layoutId;
        this.activity = activity;
        this.items = item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        final IdNamePair item = items.get(position);

        // A new view is inflated on every call and convertView is not reused, so each row gets its
        // own listener bound to its own item.
        View view = activity.getLayoutInflater().inflate(layoutId, null);

        // The item's id is passed straight to setImageResource below, so it must be a drawable
        // resource id.
        ImageView image = view.findViewById(R.id.image_listview1_navigation);
        TextView text = view.findViewById(R.id.text_listview1_navigation);
        LinearLayout linearLayout = view.findViewById(R.id.linearlayout_listview1_navigation);

        // Populate widgets with data
        image.setImageResource(item.getId());
        text.setText(item.getName());



        // The listener sits on the row's LinearLayout, so taps are handled here and the final item
        // is captured per row.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = null;
                prefs = PreferenceManager.getDefaultSharedPreferences(G.context);

                // Labels are compared with equals against fixed strings, so a renamed menu entry
                // falls through to the final else and does nothing.
                if (item.getName().equals("مشاهده لیست فروشگاه ها")){
                    intent = new Intent(G.context, DasteBandiMahsolatActivitiy.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("step1", 1);

                }else if (item.getName().equals("مشاهده سبد خرید")){
                    intent = new Intent(G.context, BasketActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                }else if (item.getName().equals("پی گیری سفارشات")){
                    // A missing or empty phone counts as not logged in: the user gets a toast and
                    // SignActivity instead of the orders screen.
                    if (prefs.getString("phone", "").equals("")){
                        intent = new Intent(G.context, SignActivity.class);
                        Toast.makeText(G.context, "لطفا ابتدا ثبت نام کنید!", Toast.LENGTH_SHORT).show();
                    }else {
                        intent = new Intent(G.context, SefarshActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                }else if (item.getName().equals("ارتباط با ما")){
                    intent = new Intent(G.context, InformationActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }else {
                    // An unmatched label returns before startActivity, so intent is never null
                    // when it is started.
                    return;
                }
                G.context.startActivity(intent);
            }
        });

        return view;
    }
}
