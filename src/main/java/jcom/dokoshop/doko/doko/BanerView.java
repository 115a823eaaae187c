/*
 * Tappable banner: it inflates the baners_product layout into itself, exposes imageView for the
 * caller to fill, and on a tap opens one of three activities chosen by action. The caller sets
 * action, step and title after construction, and the click handler reads them only at tap time.
 * Each branch sends step under an extra whose key equals the action string.
 */
package jcom.dokoshop.doko.doko;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BanerView extends LinearLayout {

    /**
     * Picks the tap target: "step1", "step2" or "step3"; any other value makes a tap do nothing.
     */
    public String action;
    /**
     * Sent as the extra keyed by the action string, e.g. action "step2" with step 7 sends the
     * extra "step2" = 7.
     */
    public int step;
    /**
     * Forwarded only by the "step3" branch, as the "title" extra.
     */
    public String title;
    private LinearLayout container;
    public ImageView imageView;


    public BanerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(infService);
        View v = inflate.inflate(R.layout.baners_product, this, true);

        imageView = (ImageView) v.findViewById(R.id.imageview_baners_product);

        container = (LinearLayout) findViewById(R.id.linearlayout_baner_product);

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action.equals("step1")) {
                    Intent openDasteBandiMahsolatActivity = new Intent(G.context, DasteBandiMahsolatActivitiy.class);
                    openDasteBandiMahsolatActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    openDasteBandiMahsolatActivity.putExtra("step1", step);
                    G.context.startActivity(openDasteBandiMahsolatActivity);
                }else if (action.equals("step2")) {
                    Intent openDasteBandiMahsolatActivity = new Intent(G.context, DasteBandiActivity.class);
                    openDasteBandiMahsolatActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    openDasteBandiMahsolatActivity.putExtra("step2", step);
                    G.context.startActivity(openDasteBandiMahsolatActivity);
                } else if (action.equals("step3")) {
                    Intent openMahsolatActivity = new Intent(G.context, MahsolatActivity.class);
                    openMahsolatActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    openMahsolatActivity.putExtra("step3", step);
                    openMahsolatActivity.putExtra("title", title);
                    G.context.startActivity(openMahsolatActivity);
                }

            }
        });
    }
}
