/*
 * Robolectric tests that drive MainActivity through its own views. Each test launches the activity
 * and waits for the background load to show the welcome button. It then types, clicks and sends
 * back keys, advancing the paused main looper after each action so that delayed searches and
 * posted callbacks run. Views are found by walking the decor view tree and matching on text
 * prefixes, so every assertion depends on the exact Arabic labels. The activity field is the only
 * shared state, and enterSearch creates it on first use.
 */
package com.elvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 to 10, each driven through MainActivity's own views on the shipped sample asset. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the welcome button's label, used both to detect that loading finished and to enter
     * search. The double space and the arrow must match, because lookups compare text prefixes.
     */
    private static final String ENTER = "دخول  ←";
    private MainActivity activity;

    @Test
    public void launchLoadsTheAssetAndEnablesEnter() {
        start();
        assertNull(activity.getActionBar());
        assertTrue(text("جاهز للعمل بدون إنترنت").isShown());
        assertTrue(text(ENTER).isEnabled());
    }

    /** Stands in for an install whose asset is missing. */
    public static class NoAssetActivity extends MainActivity {
        /**
         * An empty AssetManager holds no files, so the load fails and the activity takes its error
         * path.
         */
        @Override public AssetManager getAssets() { return new AssetManager(); }
    }

    @Test
    public void missingAssetShowsTheErrorAndKeepsEnterDisabled() {
        activity = Robolectric.buildActivity(NoAssetActivity.class).setup().get();
        // Only the prefix is awaited, since the error message continues with the failure detail.
        waitFor("تعذر تحميل البيانات: ");
        // On failure, the button keeps its loading label and stays disabled.
        assertFalse(text("جاري التجهيز...").isEnabled());
    }

    @Test
    public void screensFollowButtonsAndBackKey() {
        enterSearch();
        assertTrue(input().isFocused());
        click("الترحيب");
        assertTrue(text(ENTER).isShown());
        enterSearch();
        openFirst("رب");
        click("→  النتائج");
        assertTrue(results().isShown());
        openFirst("رب");
        back();
        assertTrue(results().isShown());
        back();
        assertTrue(text(ENTER).isShown());
    }

    @Test
    public void liveSearchListsMatchesInFileOrderWithHighlight() {
        enterSearch();
        input().setText("رَبّ");
        // Search runs only after a delay: nothing is shown after 50 ms of looper time, but results
        // are shown after 100 ms.
        idle(50);
        assertFalse(results().isShown());
        idle(50);
        // The shadda in the query is ignored, so it counts the same two ayahs that a plain رب
        // would.
        assertTrue(text("تم العثور على 2 آية في 2 سورة").isShown());
        assertEquals("سورة الفاتحة — الآية 2", rowRef(0));
        assertEquals("سورة الناس — الآية 1", rowRef(1));
        TextView verse = rowVerse(0);
        // A non-zero width proves the row was laid out. The single BackgroundColorSpan is the one
        // highlighted hit.
        assertTrue(verse.getWidth() > 0);
        assertEquals(1, ((Spanned) verse.getText())
                .getSpans(0, verse.length(), BackgroundColorSpan.class).length);
    }

    @Test
    public void searchExplainsBlankNonLetterAndMissingInput() {
        enterSearch();
        // Typing رب first means the blank input has to clear an existing result list, not just an
        // empty screen.
        type("رب");
        type("   ");
        assertTrue(text("ابدأ الكتابة في شريط البحث").isShown());
        assertFalse(results().isShown());
        type("!!!");
        assertTrue(text("يرجى كتابة حروف عربية واضحة للبحث.").isShown());
        type("صالح");
        assertTrue(text("لم يتم العثور على آيات تحتوي على «صالح»").isShown());
    }

    @Test
    public void clearButtonAndSuggestionChips() {
        enterSearch();
        type("رب");
        click("×");
        assertEquals("", input().getText().toString());
        // The clear button hides itself once the input is empty.
        assertFalse(text("×").isShown());
        assertTrue(text("ابدأ الكتابة في شريط البحث").isShown());
        // A chip copies its label into the input, which then searches like typed text.
        click("الرحمن");
        assertEquals("الرحمن", input().getText().toString());
        assertTrue(text("تم العثور على 2 آية في 1 سورة").isShown());
    }

    @Test
    public void verseScreenShowsHeaderBadgesVerseMeaningsAndTafsirs() {
        openVerse("العالمين");
        assertTrue(text("سورة الفاتحة (2)").isShown());
        assertTrue(text("آية 2 / 7").isShown());
        assertTrue(text("مكية • ج 1 • ص 1").isShown());
        TextView verse = verse();
        assertTrue(verse.getWidth() > 0);
        // The verse starts with the simple spelling and ends with its ayah-number marker.
        assertTrue(verse.getText().toString().startsWith("الحمد لله رب العالمين ﴿2﴾"));
        assertTrue(highlighted(verse));
        assertTrue(text("الحمد: الثناء بالجميل").isShown());
        assertTrue(text("التفسير الميسر").isShown());
        assertTrue(text("تفسير السعدي").isShown());
        back();
        openFirst("نعبد");
        // An ayah with no word meanings shows this placeholder instead.
        assertTrue(text("كلمات هذه الآية واضحة المعنى").isShown());
    }

    @Test
    public void scriptToggleSwitchesTextAndKeepsHighlight() {
        openVerse("العالمين");
        click("عثماني");
        // After the toggle, the verse is in the Uthmani spelling, and the highlight is rebuilt for
        // it.
        assertTrue(verse().getText().toString().startsWith("\u0671\u0644\u06E1\u062D"));
        assertTrue(highlighted(verse()));
        click("إملائي");
        assertTrue(verse().getText().toString().startsWith("الحمد لله"));
        assertTrue(highlighted(verse()));
    }

    @Test
    public void fontSizeStepsByThreeWithinBounds() {
        openVerse("العالمين");
        click("أ+");
        // One press from the default gives 29, so the default is 26. Five more presses would pass
        // 40 and are held at 40. From 40, seven presses reach 19, and the eighth would reach 16
        // but stays at 19.
        assertEquals(29f, verseSp(), 0.01f);
        for (int i = 0; i < 5; i++) click("أ+");
        assertEquals(40f, verseSp(), 0.01f);
        for (int i = 0; i < 8; i++) click("أ-");
        assertEquals(19f, verseSp(), 0.01f);
    }

    @Test
    public void tafsirTabsFilterAndExplainEmptyOnes() {
        openVerse("العالمين");
        click("السعدي");
        assertTrue(text("تفسير السعدي").isShown());
        // null here means no view with this text exists at all, shown or hidden, so the filter
        // removes the other tafsir rather than hiding it.
        assertNull(text("التفسير الميسر"));
        click("الجلالين");
        // The Jalalayn tab has no text for this ayah, so the empty-tab message appears.
        assertTrue(text("لا يوجد نص متاح لهذا التفسير في هذه الآية.").isShown());
        click("عرض الكل");
        assertTrue(text("التفسير الميسر").isShown());
        assertTrue(text("تفسير السعدي").isShown());
    }

    @Test
    public void previousAndNextCrossSurahsAndStopAtTheEnds() {
        openVerse("الضالين");
        // Next from the last ayah of one surah moves on to the first ayah of the following surah
        // in the sample.
        click("التالية →");
        assertTrue(text("سورة الناس (1)").isShown());
        click("← السابقة");
        assertTrue(text("سورة الفاتحة (7)").isShown());
        for (int i = 0; i < 6; i++) click("التالية →");
        assertTrue(text("سورة الناس (6)").isShown());
        // Ayah 6 of الناس is the last entry in the sample, so the next button is disabled there.
        assertFalse(text("التالية →").isEnabled());
        // The twelve presses use exactly the whole range: five to reach الناس 1, one to reach
        // الفاتحة 7, and six to reach الفاتحة 1.
        for (int i = 0; i < 12; i++) click("← السابقة");
        assertTrue(text("سورة الفاتحة (1)").isShown());
        assertFalse(text("← السابقة").isEnabled());
    }

    @Test
    public void shareCopiesVerseMeaningsAndMuyassarAndOpensChooser() {
        openVerse("العالمين");
        click("عثماني");
        click("مشاركة / نسخ");
        ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cb.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text follows the script currently selected, adds the word meanings and the
        // Muyassar tafsir, and leaves out Saadi.
        assertTrue(copied.contains("﴿ \u0671\u0644\u06E1\u062D"));
        assertTrue(copied.contains("الحمد: الثناء بالجميل"));
        assertTrue(copied.contains("【التفسير الميسر】\nالثناء كله لله"));
        assertFalse(copied.contains("السعدي"));
        // Sharing also starts a chooser that wraps an ACTION_SEND carrying the same text and a
        // surah/ayah subject.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(copied, send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("سورة الفاتحة - آية 2", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ───────── driving the screen ─────────

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(ENTER);
    }

    /** Lets the load thread finish and its callback run. */
    private void waitFor(String prefix) {
        // Polls for up to ten seconds of wall-clock time. The real sleep lets the load thread run,
        // and idle(0) runs whatever it posted to the main looper.
        long end = System.currentTimeMillis() + 10_000;
        while (text(prefix) == null && System.currentTimeMillis() < end) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle(0);
        }
        // Fails with the awaited prefix as the message if the text never appeared.
        assertNotNull(prefix, text(prefix));
    }

    private void enterSearch() {
        if (activity == null) start();
        click(ENTER);
    }

    private void openVerse(String query) {
        enterSearch();
        openFirst(query);
    }

    private void openFirst(String query) {
        type(query);
        ListView list = results();
        // Clicks the first result row at position 0, which opens that ayah's detail screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(20);
    }

    private void type(String s) {
        input().setText(s);
        // 100 ms is past the search delay, so results are in place when type returns.
        idle(100);
    }

    private void back() {
        // Sends a full key press, down then up, as real hardware would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(20);
    }

    private void click(String label) {
        // performClick returns false when the view has no click listener, so a label that is not a
        // button fails with the label as its message.
        assertTrue(label, text(label).performClick());
        idle(100);
    }

    private void idle(long ms) {
        // Advances the paused looper's clock by ms, running every task that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private EditText input() { return first(EditText.class); }
    private ListView results() { return first(ListView.class); }
    /**
     * In a result row, the first text view is the surah/ayah reference and the third is the verse
     * text.
     */
    private String rowRef(int row) { return texts((ViewGroup) results().getChildAt(row)).get(0).getText().toString(); }
    private TextView rowVerse(int row) { return texts((ViewGroup) results().getChildAt(row)).get(2); }

    /** The detail verse: the one shown text view ending in an ayah marker. */
    private TextView verse() {
        for (TextView t : texts(root())) {
            // Being selectable and ending with the ayah marker tells the detail verse apart from
            // the result rows' verse text.
            if (t.isShown() && t.getText().toString().endsWith("﴾") && t.isTextSelectable()) return t;
        }
        throw new AssertionError("no verse shown");
    }

    private float verseSp() {
        // getTextSize is in pixels, so dividing by the pixel size of one sp gives the size in sp.
        return verse().getTextSize() / TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1, activity.getResources().getDisplayMetrics());
    }

    private static boolean highlighted(TextView t) {
        return t.getText() instanceof Spanned && ((Spanned) t.getText())
                .getSpans(0, t.length(), BackgroundColorSpan.class).length > 0;
    }

    /** The first shown text view whose text starts with the given words, or any one if none is shown. */
    private TextView text(String prefix) {
        // A hidden match is kept only as a fallback, which lets tests check disabled or hidden
        // views. null means no view starts with the prefix.
        TextView hidden = null;
        for (TextView t : texts(root())) {
            if (!t.getText().toString().startsWith(prefix)) continue;
            if (t.isShown()) return t;
            if (hidden == null) hidden = t;
        }
        return hidden;
    }

    private ViewGroup root() { return (ViewGroup) activity.getWindow().getDecorView(); }

    private <T extends View> T first(Class<T> type) {
        List<View> all = new ArrayList<>();
        collect(root(), all);
        // The tree is collected in pre-order, so this returns the first match in layout order.
        for (View v : all) if (type.isInstance(v)) return type.cast(v);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static List<TextView> texts(ViewGroup group) {
        List<View> all = new ArrayList<>();
        collect(group, all);
        List<TextView> out = new ArrayList<>();
        for (View v : all) if (v instanceof TextView) out.add((TextView) v);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // Each parent is added before its children, a depth-first pre-order that the index lookups
        // in rowRef and rowVerse rely on.
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
