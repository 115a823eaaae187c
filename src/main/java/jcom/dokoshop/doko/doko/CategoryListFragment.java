/*
 * Fragment listing the category banners under one step1 id. When its view is created it posts that
 * id to the server, parses the returned JSON array into BannerItem entries and binds them to the
 * ListView through CategoryAdapter. On a network error it opens FailConnectionActivity with
 * request code 11. setStep must be called before the view is created, because loadCategories reads
 * step when it builds the request.
 */
package jcom.dokoshop.doko.doko;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListFragment extends Fragment {

    View rootView;
    ListView listView;
    ArrayList<BannerItem> items;

    /**
     * Sent as the "step1" body parameter; it stays 0 unless setStep runs first.
     */
    private int step;
    /**
     * After a response this holds the step2 of the last parsed element; each BannerItem keeps its
     * own copy.
     */
    int step2;

    private void loadCategories() {
        AndroidNetworking.post("https:api.example/w785sf5d/read_daste_bandi_mahsolat.php")
                .addBodyParameter("ko", "YOUR_ACCESS_KEY")
                .addBodyParameter("step1", step + "")
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onError(ANError error) {
                        Intent dialogIntent = new Intent(G.context, FailConnectionActivity.class);
                        startActivityForResult(dialogIntent, 11);
                    }

                    @Override
                    public void onResponse(String response) {
                        try {
                            // Cleared first, so each response replaces the list instead of
                            // appending to an earlier one.
                            items.clear();
                            // A body like [{"step2":4,"pic":"a.png","title":"Tea"}] yields one
                            // BannerItem("a.png", "Tea", 4); a missing key or a non-array body
                            // throws JSONException, which is only logged, and the adapter is not
                            // replaced.
                            JSONArray array = new JSONArray(response);
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                step2 = object.getInt("step2");
                                String pic = object.getString("pic");
                                String title = object.getString("title");
                                items.add(new BannerItem(pic, title, step2));
                            }
                            listView.setAdapter(new CategoryAdapter(getActivity(), R.layout.listview_da_ba_ma, items));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_da_ba_ma, container, false);

        listView = (ListView) rootView.findViewById(R.id.listview_fragment_da_ba_ma);

        items = new ArrayList<>();

        loadCategories();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reload when the connection-failure screen returns result 1
        if (requestCode == 11 && resultCode == 1) {
            loadCategories();
        }
    }

    public void setStep(int step) {
        this.step = step;
    }
}
