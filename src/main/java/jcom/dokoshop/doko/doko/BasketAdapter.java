/*
 * Shows the user's basket in a RecyclerView and lets each line be deleted. bindHolder draws the
 * picture, title, optional color swatch and count. It also shows the doko and bazar prices
 * multiplied by the count, both grouped by formatPrice. Tapping delete asks for confirmation in a
 * dialog built on the item's activity, then posts the delete to the server with the stored phone
 * and the product id. On a success reply the line is removed from the shared list, the stored
 * countBasket is lowered by one, and BasketActivity is reopened; a failed request opens
 * FailConnectionActivity instead.
 */
package jcom.dokoshop.doko.doko;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BasketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * The constructor replaces this empty list with the caller's list, so the delete callback
     * removes lines from the caller's own list.
     */
    ArrayList<BasketItem> basketItems = new ArrayList<>();
    /**
     * Reassigned from the default shared preferences each time a delete is confirmed, and again on
     * a success reply, before it is read.
     */
    SharedPreferences prefs;
    public BasketAdapter(ArrayList<BasketItem> basketItems) {
        this.basketItems = basketItems;
    }

    @Override
    public int getItemCount() {
        return basketItems.size();
    }

    public class BasketHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView colorImage;
        TextView title;
        TextView colorText;
        TextView countText;
        TextView dokoPrice;
        TextView bazarTitle;
        TextView bazarPrice;
        TextView priceTitle;
        LinearLayout bazarLayout;
        LinearLayout colorLayout;
        TextView deleteText;
        public BasketHolder(View itemView) {
            super(itemView);
            bazarLayout = (LinearLayout)itemView.findViewById(R.id.linerlayout_bazar_basket_ilk);
            colorLayout = (LinearLayout)itemView.findViewById(R.id.linearlayout_color_basket_ilk);
            image = (ImageView) itemView.findViewById(R.id.imageview_basket_ilk);
            colorImage = (ImageView)itemView.findViewById(R.id.image_color_basket_ilk);
            title = (TextView) itemView.findViewById(R.id.textview_title_basket);
            colorText = (TextView)itemView.findViewById(R.id.textview_color_basket_ilk);
            countText = (TextView) itemView.findViewById(R.id.textview_tadad_basket_ilk);
            dokoPrice = (TextView) itemView.findViewById(R.id.textview_price_doko_basket_ilk);
            bazarTitle = (TextView) itemView.findViewById(R.id.textview_title_bazar_basket_ilk);
            bazarPrice = (TextView) itemView.findViewById(R.id.textview_price_bazar_basket_ilk);
            priceTitle = (TextView)itemView.findViewById(R.id.textview_price_title_basket_ilk);
            deleteText = (TextView)itemView.findViewById(R.id.textview_delete_basket_ilk);
        }
    }

    public BasketHolder createHolder(ViewGroup parent,int viewType) {
        LayoutInflater inflater = LayoutInflater.from(G.context);
        View view = inflater.inflate(R.layout.backet_ilk,parent,false);
        BasketHolder holder = new BasketHolder(view);
        return holder;
    }

    // Groups the digits in threes with commas and converts them to Persian digits.
    private String formatPrice(String price) {
        // Number of commas to insert, one for each full group of three digits to the left of the
        // last group. For example, 7 digits give 2 commas and 6 digits give 1; a length that is a
        // multiple of three drops one so no comma lands in front.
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
        // Fills second from its right end while reading price from its right end, and after every
        // third digit the flag turns the next slot into a comma. For "1500000" (9 slots): slots
        // 8..6 get 0,0,0, slot 5 a comma, slots 4..2 get 0,0,5, slot 1 a comma, slot 0 gets 1,
        // giving 1,500,000.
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
        // Each ASCII digit is swapped for its Persian digit, commas pass through unchanged, and
        // each character is appended to the result.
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

    /**
     * Compares the color name against a fixed set of names and paints the swatch with the matching
     * color resource. A name outside the set leaves the background as it was.
     */
    private void setColorBackground(ImageView imageView,String color) {
        if(color.equals("قرمز")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.red));
        }else if(color.equals("آبی")){
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.abi));
        } else if(color.equals("قهوه ای")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.gahvy));
        } else if(color.equals("سبز")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.sabz));
        } else if(color.equals("زرد")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.zard));
        } else if(color.equals("نارنجی")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.narangy));
        } else if(color.equals("بنفش")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.banafsh));
        } else if(color.equals("صورتی")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.soraty));
        } else if(color.equals("کرمی")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.karemy));
        } else if(color.equals("خاکستری")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.khakestary));
        } else if(color.equals("سفید")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.white));
        }   else if(color.equals("سیاه")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.black));
        }   else if(color.equals("طلایی")) {
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.golden));
        } else if(color.equals("نقره ای")){
            imageView.setBackgroundColor(G.context.getResources().getColor(R.color.silver));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast always holds, because onCreateViewHolder only creates BasketHolder instances.
        bindHolder((BasketHolder)holder,position);
    }
    public void bindHolder(final BasketHolder holder, int position) {
        final BasketItem item = basketItems.get(position);

        // Picasso loads the picture asynchronously from the gallery image path plus the item's
        // image name, straight into the row's image view.
        Picasso.with(G.context)
                .load("http:store.example/w785sf5d/img/galary/"+item.getImageUrl())
                .into(holder.image);
        holder.title.setText(item.getTitle());
        // An empty color string means the line has no color, so the color row is made invisible
        // but keeps its space. Both branches set visibility because RecyclerView reuses holders,
        // and a reused row would otherwise keep the previous line's state.
        if(!item.getColor().equals("")) {
            holder.colorText.setText(item.getColor());
            setColorBackground(holder.colorImage,item.getColor());
            holder.colorLayout.setVisibility(View.VISIBLE);
        } else{
            holder.colorLayout.setVisibility(View.INVISIBLE);
        }
        // Concatenating with the empty string turns the int count into text.
        holder.countText.setText(""+item.getCount());
        if(item.getCount()>0){
            // The line total is unit price times count in int arithmetic. For example, 12000 with
            // a count of 3 gives "36000", shown as 36,000 in Persian digits followed by the
            // currency word.
            String dokoPrice = item.getDokoPrice()*(item.getCount())+"";
            holder.dokoPrice.setText(formatPrice(dokoPrice)+" تومان");
            holder.dokoPrice.setTextColor(G.context.getResources().getColor(R.color.greenblack));
            holder.bazarLayout.setVisibility(View.VISIBLE);
            holder.priceTitle.setVisibility(View.VISIBLE);
        }
        else{
            // A count of zero or less shows a fixed text in red instead of a total, and hides the
            // bazar row and the price title.
            holder.dokoPrice.setText("ناموجود");
            holder.dokoPrice.setTextColor(G.context.getResources().getColor(R.color.red));
            holder.bazarLayout.setVisibility(View.INVISIBLE);
            holder.priceTitle.setVisibility(View.INVISIBLE);
        }
        // Runs after the count check, so a zero bazar price hides the bazar row even when the
        // count is positive; with a zero count the bazar text is still filled but stays hidden.
        if(item.getBazarPrice()==0)
            holder.bazarLayout.setVisibility(View.INVISIBLE);
        else {
            // The bazar total is also multiplied by the count, so both prices describe the whole
            // line.
            String bazarPrice = item.getBazarPrice()*(item.getCount())+"";
            holder.bazarPrice.setText(formatPrice(bazarPrice) + " تومان");
        }
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                // AlertDialog needs an Activity context, so the item's activity field must be set
                // before delete is tapped.
                builder= new AlertDialog.Builder(item.activity);
                builder.setIcon(android.R.drawable.btn_dialog).setMessage("آیا می خواهید این محصول حذف شود؟")
                        .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The body carries a fixed ko value, the phone saved in
                                // preferences (empty if none), the product id and one more stored
                                // value. The request runs asynchronously and answers through the
                                // listener below.
                                prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
                                AndroidNetworking.post("https:store.example/w785sf5d/delete_basket.php").addBodyParameter("ko", "YOUR_API_KEY")
                                        .addBodyParameter("phone",prefs.getString("phone",""))
                                        .addBodyParameter("idmahsol",""+item.getId())
                                        .addBodyParameter("sf5sd5",prefs.getString("9q9qw7t",""))
                                        .build()
                                        .getAsString(new StringRequestListener() {
                                            @Override
                                            public void onError(ANError anError) {
                                                // Any network or server error leaves the list
                                                // unchanged and opens FailConnectionActivity as a
                                                // new task.
                                                Intent i = new Intent(G.context,FailConnectionActivity.class);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                G.context.startActivity(i);
                                            }

                                            @Override
                                            public void onResponse(String response) {
                                                try {
                                                    JSONObject jo = new JSONObject(response);
                                                    // Only a result of "success" changes anything; any
                                                    // other value does nothing. A reply that is not
                                                    // JSON, or that lacks result, throws a JSONException
                                                    // that is only printed.
                                                    if(jo.getString("result").equals("success")){
                                                        // Entries are matched by id rather than by the bound
                                                        // position, so every entry with the deleted item's
                                                        // id is targeted.
                                                        for(int i=0;i<basketItems.size();i++) {
                                                            if(item.getId() == basketItems.get(i).getId())
                                                                basketItems.remove(i);
                                                        }
                                                        prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
                                                        SharedPreferences.Editor prefsEditor = prefs.edit();
                                                        // Lowers the stored basket count by one from its
                                                        // current value, starting from 0 if none was stored;
                                                        // commit writes synchronously and returns only once
                                                        // the value is stored.
                                                        prefsEditor.putInt("countBasket",prefs.getInt("countBasket",0) - 1);
                                                        prefsEditor.commit();

                                                        // Reopens BasketActivity. CLEAR_TOP closes any
                                                        // activities above an existing instance, and
                                                        // NO_ANIMATION suppresses the transition.
                                                        Intent i = new Intent(G.context,BasketActivity.class);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        G.context.startActivity(i);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                            }
                        })
                        .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                            // Choosing no does nothing beyond the dialog closing, so the item
                            // stays in the basket.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        });

    }


}
