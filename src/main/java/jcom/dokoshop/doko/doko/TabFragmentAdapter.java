package jcom.dokoshop.doko.doko;

import java.util.ArrayList;

/**
 * Keeps two parallel lists: the fragment and title at one index form one tab. Add entries only
 * through addFragment so the lists stay the same length.
 */
public class TabFragmentAdapter extends android.support.v4.app.q {

    ArrayList<android.support.v4.app.h> fragments = new ArrayList<>();
    ArrayList<String> titles = new ArrayList<>();

    public TabFragmentAdapter(android.support.v4.app.m fm) {
        super(fm);
    }

    @Override
    public android.support.v4.app.h a(int position) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return this.fragments.get(position);
    }

    public void addFragment(android.support.v4.app.h frag, String title) {
        this.fragments.add(frag);
        this.titles.add(title);
    }

    @Override
    public int b() {
        return this.fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        return titles.get(position);
    }
}
