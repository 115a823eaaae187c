/*
 * Robolectric tests for the product page (MahsolActivity), adding to the basket, product comments
 * (AdviceActivity) and the full-screen gallery (SliderActivity). product(id) opens a page and
 * waits until both the pictures and the server's title have arrived, because the page fills in
 * after it opens. basket() reads the server's basket for PHONE and CITY, so assertions check what
 * was actually stored. A flow started without sign-in opens SignActivity for result, and returning
 * result 1 after signIn() replays the original tap. The tests check this replay along with the
 * toasts and the "countBasket" badge for accepted and refused adds.
 */
package jcom.dokoshop.doko.doko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ProductTest extends ShopTestCase {
    /**
     * The idle label of the add button. A request counts as finished once the label is back to
     * this text.
     */
    static final String ADD = "افزودن به سبد خرید";

    MahsolActivity product(int id) {
        MahsolActivity a = open(MahsolActivity.class, "id", id, "title", "عنوان");
        // The "title" extra only fills the upper title, so a non-empty main title shows that the
        // server's answer was bound.
        await(() -> pictures(a) > 0 && !text(a, R.id.textview_title_mahsol).isEmpty());
        return a;
    }

    static int pictures(Activity a) {
        ViewPagerEx pager = a.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        // getRealCount counts the underlying pictures, not the looped pages of the infinite pager.
        return ((InfinitePagerAdapter) pager.getAdapter()).getRealCount();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    JSONArray basket() throws Exception {
        String answer = call("read_basket", "phone", PHONE, "shar", CITY);
        // read_basket answers with a JSON array only when there are rows, and any other answer is
        // read as an empty basket.
        return answer.startsWith("[") ? new JSONArray(answer) : new JSONArray();
    }

    @Test
    public void productPageShowsPricesColoursDescriptionAndSimilarProducts() {
        MahsolActivity a = product(8);
        assertEquals("عنوان", text(a, R.id.textview_up_title_mahsol));
        assertEquals("پیراهن مردانه نخی", text(a, R.id.textview_title_mahsol));
        assertEquals("۳۵۰,۰۰۰ تومان", text(a, R.id.textview_price_mahsol));
        assertEquals("۴۲۰,۰۰۰ تومان", text(a, R.id.textview_bazar_price_mahsol));
        assertEquals("پیراهن آستین بلند از پارچه نخی.", text(a, R.id.textview_comment_mahsol));
        assertTrue(shown(a, R.id.linerlayout_color_mahsol));
        Spinner colours = a.findViewById(R.id.spinner_rang_mahsol);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < colours.getCount(); i++)
            names.add(colours.getItemAtPosition(i).toString());
        assertEquals(List.of("قرمز", "آبی", "سیاه", "سفید"), names);

        TextView more = a.findViewById(R.id.textview_admehmatlab_mahsol);
        View description = a.findViewById(R.id.textview_comment_mahsol);
        // The toggle switches the description between wrap_content and a fixed height of 280, and
        // its label switches with it.
        more.performClick();
        assertEquals("بستن", more.getText().toString());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, description.getLayoutParams().height);
        more.performClick();
        assertEquals("ادامه مطلب", more.getText().toString());
        assertEquals(280, description.getLayoutParams().height);

        RecyclerView similar = a.findViewById(R.id.recyclerview_mahsol);
        await(() -> similar.getAdapter() != null);
        assertEquals(1, similar.getAdapter().getItemCount());
        assertEquals("پیراهن آستین کوتاه",
                ((TextView) row(similar, 0).findViewById(R.id.textview_title_ilk)).getText().toString());

        MahsolActivity soldOut = product(5);
        // The out-of-stock text starts with a space, and the add button is hidden.
        assertEquals(" ناموجود", text(soldOut, R.id.textview_price_mahsol));
        assertFalse(shown(soldOut, R.id.linerlayout_addtobasket_mahsol));
    }

    @Test
    public void addToBasketAsksForSignUpThenReplaysTheTapAndCountsUp() throws Exception {
        MahsolActivity a = product(8);
        a.findViewById(R.id.linerlayout_addtobasket_mahsol).performClick();
        assertEquals("لطفا ابتدا ثبت نام کنید!", toast());
        IntentForResult sign = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SignActivity.class.getName(), sign.intent.getComponent().getClassName());
        // The add tap uses request code 6, and nothing is stored before sign-up.
        assertEquals(6, sign.requestCode);
        assertEquals(0, basket().length());

        signIn();
        // Result 1 makes the page replay the add tap, which now goes through for the signed-in
        // user.
        shadowOf(a).receiveResult(sign.intent, 1, new Intent());
        await(() -> "به سبد خرید اضافه شد!".equals(toast()) && text(a, R.id.textview_addbasket_mahsol).equals(ADD));
        JSONArray basket = basket();
        assertEquals(2, basket.length());
        JSONObject item = basket.getJSONObject(0);
        assertEquals(8, item.getInt("idmahsol"));
        // The stored row carries the first colour in the spinner and the default quantity of 1.
        assertEquals("قرمز", item.getString("color"));
        assertEquals(1, item.getInt("tadad"));
        assertEquals(1, prefs.getInt("countBasket", 0));
        assertTrue(shown(a, R.id.textView_count_basket));
        assertEquals("۱", text(a, R.id.textView_count_basket));
    }

    @Test
    public void commentsCardOpensCommentsWhereASignedInUserAddsOne() throws Exception {
        MahsolActivity a = product(8);
        a.findViewById(R.id.cardview_nazaratkarbar_mahsol).performClick();
        Intent started = nextStarted();
        assertEquals(AdviceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(8, started.getIntExtra("idmahsol", 0));

        signIn();
        // The comments screen is built from the started intent, so it receives the same "idmahsol"
        // extra.
        AdviceActivity advice = Robolectric.buildActivity(AdviceActivity.class, started).setup().get();
        await(() -> shown(advice, R.id.textview_dontfindadvice));
        ((EditText) advice.findViewById(R.id.edittext_advice_advice)).setText("پارچه خوبی دارد");
        advice.findViewById(R.id.linerlayout_sabtadvice_asvice).performClick();
        await(advice::isFinishing);
        assertEquals("نظر شما با موفقیت ثبت شد", toast());

        // Reopening the screen loads the saved comment, and the no-comments notice is hidden.
        AdviceActivity again = open(AdviceActivity.class, "idmahsol", 8);
        RecyclerView list = again.findViewById(R.id.recyclerview_advice);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("پارچه خوبی دارد",
                ((TextView) row(list, 0).findViewById(R.id.textview_adviceproduct)).getText().toString());
        assertFalse(shown(again, R.id.textview_dontfindadvice));
    }

    @Test
    public void galleryTapOpensTheProductPicturesFullScreen() {
        MahsolActivity a = open(MahsolActivity.class, "id", 1, "title", "شیر کم چرب");
        // Product 1 has three pictures. Tapping the current slide opens the gallery with the same
        // id, and the gallery loads the same three pictures.
        await(() -> pictures(a) == 3);
        ((SliderLayout) a.findViewById(R.id.slidermahsol)).getCurrentSlider().getView().performClick();
        Intent started = nextStarted();
        assertEquals(SliderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("id", 0));

        SliderActivity gallery = Robolectric.buildActivity(SliderActivity.class, started).setup().get();
        await(() -> pictures(gallery) == 3);
        gallery.findViewById(R.id.image_toolbar_close).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void refusedAddsLeaveTheCountAndFreeTheButtonAndABusyButtonSendsNothing() throws Exception {
        signIn();
        MahsolActivity a = product(8);
        View add = a.findViewById(R.id.linerlayout_addtobasket_mahsol);
        add.performClick();
        // While a request is running the label shows a waiting text, and a second tap in that
        // state must send nothing.
        assertEquals("لطفا صبر کنید...", text(a, R.id.textview_addbasket_mahsol));
        add.performClick();
        await(() -> text(a, R.id.textview_addbasket_mahsol).equals(ADD));
        // The pause gives any second request time to answer, so one toast and a count of 1 show
        // that only one add was sent.
        Thread.sleep(300);
        await(() -> true);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(1, prefs.getInt("countBasket", 0));

        // Product 8 is already in the basket, so the server refuses it.
        refused(a, "قبلا به سبد خرید اضافه شده!");
        MahsolActivity few = product(4);
        ((Spinner) few.findViewById(R.id.spinner_tadad_mahsol)).setSelection(4, false);
        await(() -> true);
        refused(few, "این تعداد موجود نمی باشد!");
        // Replacing the stored value under "9q9qw7t" leads the server to refuse the add as an
        // invalid account.
        prefs.edit().putString("9q9qw7t", "stale").commit();
        refused(product(6), "حساب کاربری نامعتبر! از حساب خود خارج و مجددا وارد شوید!");
        // None of the three refused adds reached the server basket.
        assertEquals(2, basket().length());
    }

    /**
     * Taps add, then waits for the expected toast and the idle label, and checks that the count
     * and the badge stayed at 1.
     */
    void refused(MahsolActivity a, String message) {
        a.findViewById(R.id.linerlayout_addtobasket_mahsol).performClick();
        await(() -> message.equals(toast()) && text(a, R.id.textview_addbasket_mahsol).equals(ADD));
        assertEquals(1, prefs.getInt("countBasket", 0));
        assertEquals("۱", text(a, R.id.textView_count_basket));
    }

    @Test
    public void aCommentNeedsSignInAndTextAndOnlyOnePerProduct() throws Exception {
        AdviceActivity a = open(AdviceActivity.class, "idmahsol", 8);
        await(() -> shown(a, R.id.textview_dontfindadvice));
        EditText edit = a.findViewById(R.id.edittext_advice_advice);
        View submit = a.findViewById(R.id.linerlayout_sabtadvice_asvice);
        edit.setText("خوب است");
        submit.performClick();
        IntentForResult sign = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SignActivity.class.getName(), sign.intent.getComponent().getClassName());
        // The comment flow uses request code 4 for sign-up.
        assertEquals(4, sign.requestCode);

        signIn();
        // The text is set to blanks before the result arrives, so the replayed submit is refused
        // for having no comment.
        edit.setText("   ");
        shadowOf(a).receiveResult(sign.intent, 1, new Intent());
        assertEquals("لطفا ابتدا نظر حود را وارد نماید!", toast());

        // A comment is stored straight through the server, so the next submit is a second comment
        // on the same product and is refused.
        call("insert_advice", "phone", PHONE, "idmahsol", "8", "advice", "قبلی", "sf5sd5", TOKEN);
        edit.setText("دوباره");
        submit.performClick();
        awaitToast("نظر شما برای این محصول قبلا ثبت شده است!");
        assertFalse(a.isFinishing());
        // After the refusal the screen stays open and the button shows its idle label again.
        assertEquals("افزودن نظر", text(a, R.id.textview_addadvice));
    }

    @Test
    public void anUnreadableProductAnswerStillClosesTheWaitDialog() throws Exception {
        // "[{}]" parses as an array holding one object with no fields, so binding it fails, and
        // the wait dialog must still be dismissed.
        rewrite("read_mahsol", answer -> "[{}]");
        MahsolActivity a = open(MahsolActivity.class, "id", 8, "title", "عنوان");
        await(() -> !a.progressDialog.isShowing());
    }
}
