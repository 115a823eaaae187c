/*
 * Shows a list of advice texts in a RecyclerView: the adapter keeps the list it is given, inflates
 * one advice_product row per holder, and on bind writes the item's text into that row's single
 * TextView.
 */
package jcom.dokoshop.doko.doko;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class AdviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<AdviceItem> advices = new ArrayList<>();
    /**
     * Keeps a reference to the caller's own list, so later changes the caller makes to it appear
     * on the next bind; the empty list the field starts with is dropped.
     */
    public AdviceAdapter(ArrayList<AdviceItem> advices) {
        this.advices = advices;

    }

    @Override
    public int getItemCount() {
        return advices.size();
    }

    public class AdviceHolder extends RecyclerView.ViewHolder {

        TextView text;
        public AdviceHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.textview_adviceproduct);
        }
    }

    public AdviceHolder createHolder(ViewGroup parent,int viewType) {
        LayoutInflater inflater = LayoutInflater.from(G.context);
        View view = inflater.inflate(R.layout.advice_product,parent,false);
        AdviceHolder holder = new AdviceHolder(view);
        return holder;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The cast always holds, because onCreateViewHolder only ever creates AdviceHolder
        // instances.
        bindHolder((AdviceHolder)holder,position);
    }

    public void bindHolder(AdviceHolder holder,int position) {
        AdviceItem anItem = advices.get(position);

         holder.text.setText(anItem.getText());
    }

}
