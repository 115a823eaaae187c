/*
 * Shows ProductInfo items in a RecyclerView, typically as a grid. Each lik2_product row shows a
 * picture, a title, a name, a doko price and a bazar price, with both prices grouped in threes and
 * written in Persian digits by formatPrice. Stock decides whether a price or a fixed red text is
 * shown, and a zero bazar price always hides the bazar row. Tapping a row opens MahsolActivity
 * with the product's id and title.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProductGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's list, so the adapter always reads
     * the caller's current contents.
     */
    ArrayList<ProductInfo> products = new ArrayList<>();
    public ProductGridAdapter(ArrayList<ProductInfo> products) {
        this.products = products;

    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    public class ProductGridHolder extends RecyclerView.ViewHolder {

        ImageView image;
        TextView title;
        TextView name;
        TextView dokoPrice;
        TextView bazarTitle;
        TextView bazarPrice;
        TextView priceTitle;
        LinearLayout bazarLayout;
        LinearLayout layout;
        public ProductGridHolder(View itemView) {
            super(itemView);
            bazarLayout = (LinearLayout)itemView.findViewById(R.id.linerlayout_bazar_ilk2);
            layout = (LinearLayout)itemView.findViewById(R.id.linerlayout_ilk2);
            image = (ImageView) itemView.findViewById(R.id.imageview_ilk2);
            title = (TextView) itemView.findViewById(R.id.textview_title_ilk2);
            name = (TextView)itemView.findViewById(R.id.textview_name_ilk2);
            dokoPrice = (TextView) itemView.findViewById(R.id.textview_price_doko_ilk2);
            bazarTitle = (TextView) itemView.findViewById(R.id.textview_title_bazar_ilk2);
            bazarPrice = (TextView) itemView.findViewById(R.id.textview_price_bazar_ilk2);
            priceTitle = (TextView)itemView.findViewById(R.id.textview_pricetitle_bazar_ilk);
        }
    }

    public ProductGridHolder createHolder(ViewGroup parent,int viewType) {
        LayoutInflater inflater = LayoutInflater.from(G.context);
        View view = inflater.inflate(R.layout.lik2_product,parent,false);
        ProductGridHolder holder = new ProductGridHolder(view);
        return holder;
    }

    // Groups the digits in threes with commas and converts them to Persian digits.
    private String formatPrice(String price) {
        // Commas needed between groups of three: 6 digits give 6/3-1 = 1, and 8 digits give 8/3 =
        // 2. The minus one for multiples of three stops a comma from appearing before the first
        // digit.
        int placeImage = 0;
        if(price.length() % 3 == 0)
            placeImage = (price.length()/3) -1;
        else
            placeImage = price.length()/3;

        char[] first = new char[price.length()];
        price.getChars(0,price.length(),first,0);
        char[] second = new char[price.length()+placeImage];
        boolean here = false;
        int count2 = second.length;
        int countForDel = 0;
        // Works right to left over both arrays and writes a comma into the slot after every third
        // copied digit. Trace for "123456" (7 slots): slots 6..4 get 6,5,4, slot 3 a comma, slots
        // 2..0 get 3,2,1, giving 123,456. The flag set after the last digit is never used because
        // the loop ends there.
        for(int i=1; i<=second.length;i++) {
            if(here ==true) {
                second[count2-i] = ',';
                here = false;
                continue;
            }
            if((countForDel + 1)%3==0) {
                countForDel++;
                second[count2-i] = first[price.length()-countForDel];
                here = true;
            }
            else {
                countForDel++;
                second[count2-i] = first[price.length()-countForDel];
            }
        }

        String finalString = "";
        // Each ASCII digit becomes its Persian digit while commas stay as they are; the characters
        // are joined into the returned string.
        for(int i=0;i<second.length;i++) {
            if(second[i] == '0') {
                second[i] = '۰';
            } else if(second[i]=='1'){
                second[i] = '۱';
            } else if(second[i] == '2'){
                second[i] = '۲';
            } else if(second[i] == '3') {
                second[i] = '۳';
            } else if(second[i] == '4') {
                second[i] = '۴';
            } else if(second[i] == '5') {
                second[i] = '۵';
            } else if(second[i] == '6') {
                second[i] = '۶';
            } else if(second[i] == '7') {
                second[i] = '۷';
            } else if(second[i] == '8') {
                second[i] = '۸';
            } else if(second[i] == '9') {
                second[i] = '۹';
            }
            finalString = finalString + second[i];
        }

        return finalString;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast always holds, because onCreateViewHolder only returns ProductGridHolder
        // instances.
        bindHolder((ProductGridHolder)holder,position);
    }

    public void bindHolder(final ProductGridHolder holder, int position) {
        final ProductInfo anItem = products.get(position);

        Picasso.with(G.context)
                .load("http:store.example/w785sf5d/img/galary/"+anItem.getPic())
                .into(holder.image);

        holder.title.setText(anItem.getTitle());
        // The name is shown in its own text view, under the title.
        holder.name.setText(anItem.getName());

        // Both branches set text, color and visibility because holders are recycled, so an earlier
        // row's in-stock or out-of-stock look would otherwise carry over.
        if(anItem.getCount()>0){
            // The single unit price is formatted, unlike the basket, which multiplies by a count.
            String dokoPrice = anItem.getPrice()+"";
            holder.dokoPrice.setText(formatPrice(dokoPrice)+" تومان");
            holder.dokoPrice.setTextColor(G.context.getResources().getColor(R.color.greenblack));
            holder.bazarLayout.setVisibility(View.VISIBLE);
            holder.priceTitle.setVisibility(View.VISIBLE);
        }
        else{
            holder.dokoPrice.setText("ناموجود");
            holder.dokoPrice.setTextColor(G.context.getResources().getColor(R.color.red));
            holder.bazarLayout.setVisibility(View.INVISIBLE);
            holder.priceTitle.setVisibility(View.INVISIBLE);
        }


        // Checked after stock, so a zero bazar price wins and hides the row even for an in-stock
        // product; for an out-of-stock product the text is set but stays invisible.
        if(anItem.getBazarPrice()==0)
            holder.bazarLayout.setVisibility(View.INVISIBLE);
        else {
            String bazarPrice = anItem.getBazarPrice()+"";
            holder.bazarPrice.setText(formatPrice(bazarPrice) + " تومان");
        }
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the product screen, passing id and title as extras under those exact keys.
                Intent i = new Intent(G.context,MahsolActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("id",anItem.getId());
                i.putExtra("title",anItem.getTitle());
                G.context.startActivity(i);
            }
        });
    }
}
