/*
 * Tappable image row for the list_dokoa layout. The caller fills imageView and sets categoryId. A
 * tap opens DasteBandiMahsolatActivitiy with categoryId as the "step1" extra, the same target and
 * key that BanerView uses for its "step1" action.
 */
package jcom.dokoshop.doko.doko;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DokoaItemView extends LinearLayout {

    /**
     * Read when the row is tapped, not when it is built, so it can be set any time before the tap;
     * it defaults to 0.
     */
    public int categoryId;
    LinearLayout container;

    public ImageView imageView;



    public DokoaItemView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(infService);
        View v = inflate.inflate(R.layout.list_dokoa, this, true);

        imageView = (ImageView) v.findViewById(R.id.imageview_list_dokoa);
        container = (LinearLayout) findViewById(R.id.linerlayout_list_dokoa);

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openDasteBandiMahsolatActivity = new Intent(G.context, DasteBandiMahsolatActivitiy.class);
                openDasteBandiMahsolatActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openDasteBandiMahsolatActivity.putExtra("step1", categoryId);
                G.context.startActivity(openDasteBandiMahsolatActivity);
            }
        });
    }


}
