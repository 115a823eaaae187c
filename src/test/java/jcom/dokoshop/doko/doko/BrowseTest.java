/*
 * Robolectric tests for browsing the shop. They follow the path from shop tabs
 * (DasteBandiMahsolatActivitiy, extra "step1") to a category (DasteBandiActivity, "step2") to a
 * product list (MahsolatActivity, "step3") with its sort spinner, and also cover search, similar
 * products on a product page, and recovery after a failed load. Every test runs against the shared
 * ShopServer. Lists are checked through titles(), and a sort or search counts as done once a
 * different adapter instance has been set, which shows that these screens replace their adapter
 * rather than update it. The last tests cover stale answers arriving after a later sort, and row
 * views reused for a different product.
 */
package jcom.dokoshop.doko.doko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import shop.ShopServer;

public class BrowseTest extends ShopTestCase {

    /**
     * Joins the title text of every adapter position with "|", with no separator before the first.
     * For example, three rows give "a|b|c", and an empty adapter gives "".
     */
    static String titles(RecyclerView list, int titleId) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            s.append(i == 0 ? "" : "|").append(text(row(list, i), titleId));
        return s.toString();
    }

    @Test
    public void shopTabsListTheSelectedShopsCategoriesAndARowOpensTheCategory() {
        // Opening with "step1" 2 selects the second tab, index 1, once the tabs have loaded.
        DasteBandiMahsolatActivitiy shops = open(DasteBandiMahsolatActivitiy.class, "step1", 2);
        TabLayout tabs = shops.findViewById(R.id.tablayout_da_ba_ma);
        await(() -> tabs.getTabCount() == 2);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals("پوشاک", tabs.getTabAt(1).getText().toString());

        // The fragment is taken straight from the activity's pagerAdapter, and its view and list
        // fill in later, so each step is awaited.
        CategoryListFragment fragment = (CategoryListFragment) shops.pagerAdapter.getItem(1);
        await(() -> fragment.getView() != null);
        ListView list = fragment.getView().findViewById(R.id.listview_fragment_da_ba_ma);
        await(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("پوشاک مردانه", text(list.getAdapter().getView(0, null, list), R.id.textview_listview_fragment_da_ba_ma));
        View women = list.getAdapter().getView(1, null, list);
        assertEquals("پوشاک زنانه", text(women, R.id.textview_listview_fragment_da_ba_ma));
        // Tapping the second row starts the category screen with that row's id, 4, as "step2".
        women.findViewById(R.id.linerlayout_listview_fragment_da_ba_ma).performClick();
        Intent category = nextStarted();
        assertEquals(DasteBandiActivity.class.getName(), category.getComponent().getClassName());
        assertEquals(4, category.getIntExtra("step2", 0));
    }

    @Test
    public void categoryShowsSubcategoriesBestSellersAndNewProducts() {
        DasteBandiActivity category = open(DasteBandiActivity.class, "step2", 1);
        ViewGroup subcategories = category.findViewById(R.id.linerlayout_da_ba);
        RecyclerView best = category.findViewById(R.id.recyclerview_purfrosh_dastebandi);
        RecyclerView newest = category.findViewById(R.id.recyclerview_new_dastebandi);
        await(() -> newest.getAdapter() != null);
        // Subcategories are inflated as children of a plain layout, not through an adapter, so the
        // child count is the number of subcategories.
        assertEquals(3, subcategories.getChildCount());
        assertEquals("شیر", text(subcategories.getChildAt(0), R.id.textview_listview_da_ba));
        assertEquals("ماست", text(subcategories.getChildAt(1), R.id.textview_listview_da_ba));
        assertEquals("پنیر", text(subcategories.getChildAt(2), R.id.textview_listview_da_ba));

        // Best sellers and newest hold the same five products in different orders.
        assertEquals("شیر کم چرب|شیر کاکائو|شیر پرچرب|ماست یونانی|ماست موسیر", titles(best, R.id.textview_title_ilk));
        View milk = row(best, 0);
        // Prices are shown with Persian digits, grouped in threes and followed by the currency
        // word, and the market price sits beside the shop price.
        assertEquals("۱۲,۰۰۰ تومان", text(milk, R.id.textview_price_doko_ilk));
        assertEquals("۱۴,۰۰۰ تومان", text(milk, R.id.textview_price_bazar_ilk));
        assertEquals("ماست یونانی|ماست موسیر|شیر کاکائو|شیر پرچرب|شیر کم چرب", titles(newest, R.id.textview_title_ilk));

        subcategories.getChildAt(1).findViewById(R.id.linearlayout_listview_da_ba).performClick();
        Intent list = nextStarted();
        assertEquals(MahsolatActivity.class.getName(), list.getComponent().getClassName());
        // The second subcategory opens the product list with its id 2 as "step3" and its name as
        // the title.
        assertEquals(2, list.getIntExtra("step3", 0));
        assertEquals("ماست", list.getStringExtra("title"));
    }

    @Test
    public void productListSortsByBestSellingCheapestAndDearest() {
        MahsolatActivity products = open(MahsolatActivity.class, "step3", 1, "title", "شیر");
        RecyclerView list = products.findViewById(R.id.recyclerview_mahsolat);
        await(() -> list.getAdapter() != null);
        assertEquals("شیر", text(products, R.id.textview_title_mahsolat));
        assertEquals("شیر کم چرب|شیر کاکائو|شیر پرچرب", titles(list, R.id.textview_title_ilk2));
        View first = row(list, 0);
        assertEquals("میهن", text(first, R.id.textview_name_ilk2));
        assertEquals("۱۲,۰۰۰ تومان", text(first, R.id.textview_price_doko_ilk2));
        assertEquals("۱۴,۰۰۰ تومان", text(first, R.id.textview_price_bazar_ilk2));

        Spinner sort = products.findViewById(R.id.spinner_sortby_mahsolat);
        // Each sort sets a new adapter, so the old instance is kept to tell when the new list has
        // arrived.
        RecyclerView.Adapter bestSelling = list.getAdapter();
        sort.setSelection(1, false);
        await(() -> list.getAdapter() != bestSelling);
        assertEquals("ارزان ترین ها", sort.getSelectedItem());
        // Sorted cheapest first, the cocoa milk at 9,000 comes before the low-fat milk at 12,000.
        assertEquals("شیر کاکائو|شیر کم چرب|شیر پرچرب", titles(list, R.id.textview_title_ilk2));
        RecyclerView.Adapter cheapest = list.getAdapter();
        sort.setSelection(2, false);
        await(() -> list.getAdapter() != cheapest);
        assertEquals("گران ترین ها", sort.getSelectedItem());
        assertEquals("شیر پرچرب|شیر کم چرب|شیر کاکائو", titles(list, R.id.textview_title_ilk2));
        // The dearest product's brand now sits in the first row.
        assertEquals("کاله", text(row(list, 0), R.id.textview_name_ilk2));
    }

    @Test
    public void productListShowsOutOfStockAndTheEmptyNotice() {
        MahsolatActivity yogurt = open(MahsolatActivity.class, "step3", 2, "title", "ماست");
        RecyclerView list = yogurt.findViewById(R.id.recyclerview_mahsolat);
        await(() -> list.getAdapter() != null);
        assertEquals("ماست یونانی|ماست موسیر", titles(list, R.id.textview_title_ilk2));
        // An out-of-stock product shows a word in place of its shop price.
        assertEquals("ناموجود", text(row(list, 0), R.id.textview_price_doko_ilk2));
        assertFalse(shown(yogurt, R.id.linearlayout_empty));

        MahsolatActivity cheese = open(MahsolatActivity.class, "step3", 3, "title", "پنیر");
        // Subcategory 3 has no products, so only the empty notice is expected.
        await(() -> shown(cheese, R.id.linearlayout_empty));
    }

    @Test
    public void searchListsTheMatchesOrSaysNothingWasFound() {
        SearchActivitu search = open(SearchActivitu.class);
        RecyclerView results = search.findViewById(R.id.recyclerview_search);
        ((TextView) search.findViewById(R.id.edittext_search_search)).setText("جین");
        // Search runs on a tap of the search layout, not on each text change.
        search.findViewById(R.id.linerlayout_search_search).performClick();
        await(() -> results.getAdapter() != null);
        assertEquals("پیراهن آستین کوتاه|شلوار جین", titles(results, R.id.textview_title_ilk));
        View jeans = row(results, 1);
        assertEquals("۴۸۰,۰۰۰ تومان", text(jeans, R.id.textview_price_doko_ilk));
        assertEquals("۵۵۰,۰۰۰ تومان", text(jeans, R.id.textview_price_bazar_ilk));

        ((TextView) search.findViewById(R.id.edittext_search_search)).setText("xyz");
        // An empty search still sets a new adapter, so the old one is kept to detect the change.
        RecyclerView.Adapter found = results.getAdapter();
        search.findViewById(R.id.linerlayout_search_search).performClick();
        await(() -> results.getAdapter() != found);
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals("نتیجه ای یافت نشد!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchWorksAgainAfterAConnectionFailureAndRetry() {
        // The port is kept so the server can come back on the address the app already uses.
        int port = server.port();
        server.stop();
        SearchActivitu search = open(SearchActivitu.class);
        ((TextView) search.findViewById(R.id.edittext_search_search)).setText("جین");
        search.findViewById(R.id.linerlayout_search_search).performClick();
        // With the server down, the failed request opens a screen for result with request code 11.
        ShadowActivity.IntentForResult fail = awaitStartedForResult(search);
        assertEquals(11, fail.requestCode);

        server = ShopServer.start(port);
        // Returning result code 1 from that screen is followed by a new tap, and the search
        // succeeds against the restarted server.
        shadowOf(search).receiveResult(fail.intent, 1, null);
        search.findViewById(R.id.linerlayout_search_search).performClick();
        RecyclerView results = search.findViewById(R.id.recyclerview_search);
        await(() -> results.getAdapter() != null);
        assertEquals(2, results.getAdapter().getItemCount());
    }

    @Test
    public void similarProductsShowTitlePricesAndAskPicassoForThePicture() throws Exception {
        MahsolActivity product = open(MahsolActivity.class, "id", 1, "title", "شیر کم چرب");
        RecyclerView similar = product.findViewById(R.id.recyclerview_mahsol);
        await(() -> similar.getAdapter() != null);
        assertEquals("شیر کاکائو|شیر پرچرب", titles(similar, R.id.textview_title_ilk));
        View cocoa = row(similar, 0);
        assertEquals("۹,۰۰۰ تومان", text(cocoa, R.id.textview_price_doko_ilk));
        assertEquals("۱۰,۰۰۰ تومان", text(cocoa, R.id.textview_price_bazar_ilk));
        await(() -> {
            // The recorded picture requests are guarded by the list itself, so it is read inside
            // the same lock.
            synchronized (pictures) {
                return pictures.stream().anyMatch(u -> u.endsWith("/w785sf5d/img/galary/p3.png"));
            }
        });
    }

    @Test
    public void aRetryAfterAFailedListLoadShowsEachSubcategoryOnce() throws Exception {
        // Answering this endpoint with null makes the category load fail partway, after the
        // subcategories may already have been added.
        rewrite("read_mahsolat_purfrosh_step2", answer -> null);
        DasteBandiActivity category = open(DasteBandiActivity.class, "step2", 1);
        ShadowActivity.IntentForResult fail = awaitStartedForResult(category);
        assertEquals(11, fail.requestCode);

        // Rewriting stops before the retry, so the second load gets real answers.
        stopRewriting();
        shadowOf(category).receiveResult(fail.intent, 1, null);
        RecyclerView newest = category.findViewById(R.id.recyclerview_new_dastebandi);
        await(() -> newest.getAdapter() != null);
        // Still three children shows that the retry rebuilt the subcategory layout rather than
        // appending a second copy.
        assertEquals(3, ((ViewGroup) category.findViewById(R.id.linerlayout_da_ba)).getChildCount());
    }

    @Test
    public void aSortChosenBeforeTheLastListArrivesShowsOnlyItsOwnProducts() throws Exception {
        MahsolatActivity products = open(MahsolatActivity.class, "step3", 1, "title", "شیر");
        RecyclerView list = products.findViewById(R.id.recyclerview_mahsolat);
        await(() -> list.getAdapter() != null);
        RecyclerView.Adapter bestSelling = list.getAdapter();
        Spinner sort = products.findViewById(R.id.spinner_sortby_mahsolat);
        // cheapest, then dearest before the cheapest list has come back
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1);
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 2, 2);
        await(() -> list.getAdapter() != bestSelling);
        // The pause lets the late cheapest answer arrive, and it must not replace the dearest
        // list.
        Thread.sleep(300);
        await(() -> true);
        assertEquals("شیر پرچرب|شیر کم چرب|شیر کاکائو", titles(list, R.id.textview_title_ilk2));
    }

    @Test
    public void aReusedRowOfAProductOutOfStockShowsTheNextProductsMarketPrice() {
        DasteBandiActivity category = open(DasteBandiActivity.class, "step2", 1);
        RecyclerView newest = category.findViewById(R.id.recyclerview_new_dastebandi);
        await(() -> newest.getAdapter() != null);
        // Position 0 of the newest list is the out-of-stock Greek yogurt, whose row hides the
        // market price. Binding position 1 into that same view must show the market price and its
        // label again.
        View row = reused(newest, 0, 1);
        assertEquals("ماست موسیر", text(row, R.id.textview_title_ilk));
        assertEquals("۲۱,۰۰۰ تومان", text(row, R.id.textview_price_bazar_ilk));
        assertTrue(row.findViewById(R.id.linerlayout_bazar_ilk2).getVisibility() == View.VISIBLE);
        assertTrue(row.findViewById(R.id.textview_price_title_ilk).getVisibility() == View.VISIBLE);

        MahsolatActivity yogurt = open(MahsolatActivity.class, "step3", 2, "title", "ماست");
        RecyclerView list = yogurt.findViewById(R.id.recyclerview_mahsolat);
        await(() -> list.getAdapter() != null);
        // The same reuse check runs on the product list's grid rows for subcategory 2, where the
        // first product is also out of stock.
        View cell = reused(list, 0, 1);
        assertEquals("ماست موسیر", text(cell, R.id.textview_title_ilk2));
        assertTrue(cell.findViewById(R.id.linerlayout_bazar_ilk2).getVisibility() == View.VISIBLE);
        assertTrue(cell.findViewById(R.id.textview_pricetitle_bazar_ilk).getVisibility() == View.VISIBLE);
    }
}
