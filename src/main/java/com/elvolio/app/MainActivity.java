/*
 * Builds an offline Quran search app entirely in code inside one activity. Three full-screen views
 * (welcome, search and detail) are stacked in one FrameLayout, and showScreen makes exactly one of
 * them visible. A background thread parses a bundled JSON asset into AyahEntry records and hands
 * them to the main thread, which then enables the enter button. Each edit in the search box
 * schedules a debounced search that scans every loaded ayah, fills currentMatches and refreshes
 * the list adapter; tapping a result opens the detail view by the ayah's index in allAyahs. The
 * last normalized query is kept in a field and reused to highlight matches in both the result
 * cards and the detail verse.
 */
package com.elvolio.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * بحث في القرآن الكريم يعمل بدون إنترنت من ملف الأصول.
 * <p>
 * • بحث جزئي فوري أثناء الكتابة (Debounce 70ms).
 * • عرض شامل: نص الآية + المعاني + التفسيرات الثلاثة (الميسر، السعدي، الجلالين).
 * • تلوين الكلمة المطابقة داخل نص الآية.
 * • واجهة RTL موحّدة الألوان.
 */
public class MainActivity extends Activity {

    // ────────────────────── ثوابت الألوان ──────────────────────
    private static final int COLOR_EMERALD       = 0xFF0D4A3A;
    private static final int COLOR_EMERALD_DARK  = 0xFF072C22;
    private static final int COLOR_EMERALD_MID   = 0xFF1A7A61;
    private static final int COLOR_EMERALD_SOFT  = 0xFFEEF7F4;
    private static final int COLOR_GOLD          = 0xFFC89B3C;
    private static final int COLOR_GOLD_DARK     = 0xFF8C6516;
    private static final int COLOR_GOLD_SOFT     = 0xFFFBF3DE;
    private static final int COLOR_INK           = 0xFF17231F;
    private static final int COLOR_MUTED         = 0xFF52645E;
    private static final int COLOR_BORDER        = 0xFFD9CFB4;
    private static final int COLOR_PAPER         = 0xFFFAF7F0;
    private static final int COLOR_WHITE         = 0xFFFFFFFF;
    private static final int COLOR_HIGHLIGHT_BG  = 0xFFFFE793;

    // ────────────────────── العناصر الرئيسية ──────────────────────
    private FrameLayout rootContainer;
    /**
     * Only one of these three is visible at a time; showScreen maps them to indexes 0, 1 and 2 in
     * this order.
     */
    private View welcomeScreen, searchScreen, detailScreen;
    private EditText searchInput;
    private TextView clearBtn;
    private ListView resultsListView;
    private ResultsAdapter resultsAdapter;
    private ScrollView emptyPromptView;
    private LinearLayout noResultsView;
    private TextView noResultsText;
    private LinearLayout resultsHeaderBar;
    private TextView resultsSummaryText;
    private Button enterBtn;
    /**
     * Shows loading progress, then either the ready message or the exception message from a failed
     * load; it is only written from the main thread.
     */
    private TextView loadingStatusText;

    /**
     * Detail widgets are created once by buildDetailScreen and refilled by openDetail and the
     * refresh methods for whichever ayah is open.
     */
    private TextView detailHeaderTitle, detailSurahBadge, detailAyahBadge, detailMetaBadge, detailAyahText, detailMeaningsText;
    private ScrollView detailScrollView;
    private LinearLayout detailTafsirsContainer;
    private Button btnScriptSimple, btnScriptUthmani, btnPrevAyah, btnNextAyah;

    // ────────────────────── البيانات ──────────────────────
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every parsed ayah in file order. An entry's globalIndex equals its position here, and
     * openDetail plus the previous/next buttons depend on that. The list is replaced only on the
     * main thread after loading finishes.
     */
    private final List<AyahEntry> allAyahs = new ArrayList<>();
    /**
     * Results of the latest search, kept in allAyahs order. The adapter reads this list directly,
     * so notifyDataSetChanged must follow every change to it.
     */
    private final List<AyahEntry> currentMatches = new ArrayList<>();
    /**
     * Set to true once allAyahs has been filled; until then executeSearch drops non-empty queries.
     */
    private volatile boolean dataLoaded = false;
    /**
     * 0 = welcome, 1 = search, 2 = detail. The back key and the load callback read it to decide
     * what to do.
     */
    private int currentScreen = 0;
    /**
     * Normalized form of the last non-empty query, or empty. buildHighlightedText reads it, so the
     * detail screen highlights whatever the search screen last matched.
     */
    private String currentQueryNorm = "";
    /**
     * The most recently scheduled search, kept so the next edit can cancel it before it runs.
     */
    private Runnable pendingSearchTask;

    // حالة شاشة التفاصيل
    private final List<Button> tafsirTabButtons = new ArrayList<>();
    /**
     * -1 means no ayah has been opened yet; the detail refresh and share methods return early in
     * that case.
     */
    private int currentDetailIndex = -1;
    /**
     * The script choice is not reset by openDetail, so it carries over when stepping to other
     * ayahs.
     */
    private boolean useUthmaniInDetail = false;
    /**
     * Verse size in sp for the detail screen, changed in steps of 3 and clamped to 19..40 by the
     * size buttons.
     */
    private float detailFontSp = 26f;
    /**
     * Either "all" or one commentary key; like the script choice, it carries over between ayahs.
     */
    private String currentTafsirFilter = "all"; // all | muyassar | saadi | jalalayn

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootContainer = new FrameLayout(this);
        // Forces right-to-left layout for the whole view tree whatever the device locale is, so
        // horizontal rows place their first child on the right.
        rootContainer.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        rootContainer.setBackgroundColor(COLOR_PAPER);
        rootContainer.setFitsSystemWindows(true);
        // On API 30 and above, pads the root by the combined system-bar and IME insets and
        // consumes them, so the content sits above both the bars and the on-screen keyboard. On
        // older versions the insets are returned unchanged and the default fitsSystemWindows
        // handling applies.
        rootContainer.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets sb = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
                return WindowInsets.CONSUMED;
            }
            return insets;
        });

        // The builders must run before showScreen, which reads all three fields. The welcome
        // builder also creates enterBtn and loadingStatusText, which the load callback updates
        // later.
        welcomeScreen = buildWelcomeScreen();
        searchScreen = buildSearchScreen();
        detailScreen = buildDetailScreen();

        // All three screens fill the same FrameLayout and overlap; visibility, not stacking order,
        // decides which one is seen.
        rootContainer.addView(welcomeScreen, matchParent());
        rootContainer.addView(searchScreen, matchParent());
        rootContainer.addView(detailScreen, matchParent());
        showScreen(0);

        setContentView(rootContainer);
        // Loading starts after the UI exists, because its completion callback writes to the status
        // text and the enter button.
        loadQuranDataAsync();
    }

    // ──────────────────────────────── تحميل القرآن ────────────────────────────────
    private void loadQuranDataAsync() {
        // Reading and parsing happen off the main thread. All results go back through mainHandler,
        // so widgets and allAyahs are only touched on the UI thread.
        new Thread(() -> {
            try {
                InputStream is = getAssets().open("quran_native.json");
                // The whole asset is read into memory in 32K-char chunks, because JSONObject needs
                // the complete text as a single string.
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8), 65536);
                StringBuilder sb = new StringBuilder(1048576);
                char[] buf = new char[32768];
                int len;
                while ((len = br.read(buf)) != -1) sb.append(buf, 0, len);
                br.close();

                // Malformed JSON or a missing required key (surahs, ayahs or an n field) throws
                // here or in the loop and lands in the catch below, so nothing is published.
                JSONObject root = new JSONObject(sb.toString());
                JSONArray surahs = root.getJSONArray("surahs");
                // Entries are collected in a local list first, and allAyahs is swapped in one step
                // on the main thread, so a search never sees a half-filled list.
                List<AyahEntry> temp = new ArrayList<>(6236);

                for (int s = 0; s < surahs.length(); s++) {
                    JSONObject surah = surahs.getJSONObject(s);
                    int surahNum = surah.getInt("n");
                    // Falls back from cleanName to name, then to an empty string.
                    String sName = surah.optString("cleanName", surah.optString("name", ""));
                    String revelation = surah.optString("revelation", "");
                    int ayahCount = surah.optInt("ayahCount", 0);
                    JSONArray ayahs = surah.getJSONArray("ayahs");
                    for (int a = 0; a < ayahs.length(); a++) {
                        JSONObject ayah = ayahs.getJSONObject(a);
                        // The t object is optional; when it is absent all three commentary strings
                        // become empty, which refreshDetailTafsirs then treats as nothing to show.
                        JSONObject t = ayah.optJSONObject("t");
                        // globalIndex is temp.size() before the add, so the first ayah gets 0, the
                        // second 1, and so on, matching its later position in allAyahs. Optional
                        // numeric keys default to 0 and optional text keys to an empty string.
                        temp.add(new AyahEntry(
                                temp.size(), surahNum, sName, revelation, ayahCount,
                                ayah.getInt("n"),
                                ayah.optInt("p", 0),
                                ayah.optInt("j", 0),
                                ayah.optString("u", ""),
                                ayah.optString("s", ""),
                                ayah.optString("c", ""),
                                ayah.optString("m", ""),
                                t != null ? t.optString("muyassar", "") : "",
                                t != null ? t.optString("saadi", "") : "",
                                t != null ? t.optString("jalalayn", "") : ""
                        ));
                    }
                }

                // Runs on the main thread: it publishes the data, flips dataLoaded and enables the
                // enter button.
                mainHandler.post(() -> {
                    allAyahs.clear();
                    allAyahs.addAll(temp);
                    dataLoaded = true;
                    loadingStatusText.setText("جاهز للعمل بدون إنترنت — ١١٤ سورة • ٦٬٢٣٦ آية");
                    enterBtn.setEnabled(true);
                    enterBtn.setText("دخول  ←");
                    // A query typed during loading was dropped by executeSearch's dataLoaded
                    // check, so it is re-run here if the user is already on the search screen with
                    // text in the box.
                    if (currentScreen == 1 && searchInput.getText().length() > 0) {
                        executeSearch(searchInput.getText().toString());
                    }
                });
            } catch (Exception e) {
                // On any failure only the status text changes; the enter button keeps its disabled
                // state, so the user stays on the welcome screen.
                mainHandler.post(() -> loadingStatusText.setText("تعذر تحميل البيانات: " + e.getMessage()));
            }
        }).start();
    }

    // ──────────────────────────────── 1) شاشة الترحيب ────────────────────────────────
    private View buildWelcomeScreen() {
        // fillViewport lets the centered card fill a tall screen while still scrolling on a short
        // one.
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(COLOR_PAPER);

        LinearLayout outer = new LinearLayout(this);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setGravity(Gravity.CENTER);
        outer.setPadding(dp(18), dp(22), dp(18), dp(22));

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(22), dp(28), dp(22), dp(24));
        card.setBackground(roundedBox(COLOR_WHITE, COLOR_BORDER, dp(2), dp(24)));

        TextView symbol = new TextView(this);
        symbol.setText("۞");
        symbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);
        symbol.setTextColor(COLOR_GOLD);
        symbol.setGravity(Gravity.CENTER);
        symbol.setBackground(roundedBox(COLOR_EMERALD, COLOR_GOLD, dp(2), dp(36)));
        LinearLayout.LayoutParams symLp = new LinearLayout.LayoutParams(dp(72), dp(72));
        symLp.bottomMargin = dp(14);
        card.addView(symbol, symLp);

        TextView basmala = new TextView(this);
        basmala.setText("بِسْمِ اللَّهِ الرَّحْمَٰنِ الرَّحِيمِ");
        basmala.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        basmala.setTypeface(Typeface.SERIF, Typeface.BOLD);
        basmala.setTextColor(COLOR_EMERALD);
        basmala.setGravity(Gravity.CENTER);
        card.addView(basmala, lpWrapBottom(dp(8)));

        TextView title = new TextView(this);
        title.setText("أهلاً بك في القرآن الكريم");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(COLOR_EMERALD_DARK);
        title.setGravity(Gravity.CENTER);
        card.addView(title, lpWrapBottom(dp(10)));

        TextView desc = new TextView(this);
        desc.setText(
                "مرحباً بك يا زائرنا الكريم.\n" +
                "تصفّح وابحث في القرآن الكريم كاملاً بدون إنترنت — نص موثّق ومُطابَق مع معاني الكلمات وأشهر التفاسير."
        );
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        desc.setTextColor(COLOR_MUTED);
        desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(dp(4), 1.15f);
        card.addView(desc, lpMatchWrapBottom(dp(20)));

        LinearLayout statsRow = new LinearLayout(this);
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        // Each pill has weight 1 out of a sum of 3, so the three pills get equal thirds of the row
        // width.
        statsRow.setWeightSum(3f);
        statsRow.addView(makeStatPill("١١٤", "سورة كاملة"), lpWeight(1f, dp(4)));
        statsRow.addView(makeStatPill("٦٬٢٣٦", "آية موثّقة"), lpWeight(1f, dp(4)));
        statsRow.addView(makeStatPill("٣", "تفاسير + معاني"), lpWeight(1f, dp(4)));
        card.addView(statsRow, lpMatchWrapBottom(dp(22)));

        // Disabled until the loader callback enables it, so the search screen cannot be reached
        // before the data exists.
        enterBtn = new Button(this);
        enterBtn.setText("جاري التجهيز...");
        enterBtn.setEnabled(false);
        enterBtn.setAllCaps(false);
        enterBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        enterBtn.setTypeface(Typeface.DEFAULT_BOLD);
        enterBtn.setTextColor(COLOR_WHITE);
        enterBtn.setBackground(roundedBox(COLOR_EMERALD, COLOR_EMERALD_MID, dp(1), dp(16)));
        enterBtn.setMinimumHeight(dp(56));
        // Switches to the search screen, focuses the input and asks for the soft keyboard.
        enterBtn.setOnClickListener(v -> {
            showScreen(1);
            searchInput.requestFocus();
            showKeyboard(searchInput);
        });
        card.addView(enterBtn, lpMatchWrapBottom(dp(14)));

        loadingStatusText = new TextView(this);
        loadingStatusText.setText("جاري تحميل فهرس القرآن الكريم...");
        loadingStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        loadingStatusText.setTextColor(COLOR_MUTED);
        loadingStatusText.setGravity(Gravity.CENTER);
        card.addView(loadingStatusText, lpMatchWrapBottom(dp(8)));

        TextView info = new TextView(this);
        info.setText("المصادر المعتمدة: مجمع الملك فهد • مشروع تنزيل • موسوعة القرآن الكريم");
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        info.setTextColor(COLOR_MUTED);
        info.setGravity(Gravity.CENTER);
        card.addView(info, lpMatchWrapBottom(0));

        outer.addView(card, lpMatchWrapBottom(0));
        scroll.addView(outer, matchParent());
        return scroll;
    }

    /**
     * Builds one statistic tile: a large bold value above a small muted caption, centered on a
     * rounded bordered background.
     */
    private View makeStatPill(String big, String small) {
        LinearLayout pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.VERTICAL);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(dp(6), dp(10), dp(6), dp(10));
        pill.setBackground(roundedBox(COLOR_PAPER, COLOR_BORDER, dp(1), dp(14)));
        TextView bigText = new TextView(this);
        bigText.setText(big);
        bigText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        bigText.setTypeface(Typeface.DEFAULT_BOLD);
        bigText.setTextColor(COLOR_EMERALD);
        bigText.setGravity(Gravity.CENTER);
        pill.addView(bigText);
        TextView smallText = new TextView(this);
        smallText.setText(small);
        smallText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        smallText.setTextColor(COLOR_MUTED);
        smallText.setGravity(Gravity.CENTER);
        pill.addView(smallText);
        return pill;
    }

    // ──────────────────────────────── 2) شاشة البحث ────────────────────────────────
    private View buildSearchScreen() {
        // Stacks a header with the title and search box, a hint line, a result summary bar and a
        // content area that takes all remaining height.
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(COLOR_PAPER);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(COLOR_EMERALD);
        header.setPadding(dp(14), dp(12), dp(14), dp(14));

        LinearLayout topRow = new LinearLayout(this);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView appTitle = new TextView(this);
        appTitle.setText("۞  القرآن الكريم — الباحث الشامل");
        appTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        appTitle.setTypeface(Typeface.DEFAULT_BOLD);
        appTitle.setTextColor(COLOR_WHITE);
        topRow.addView(appTitle, lpWeight(1f, 0));

        Button goHome = new Button(this);
        goHome.setText("الترحيب");
        goHome.setAllCaps(false);
        goHome.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        goHome.setTypeface(Typeface.DEFAULT_BOLD);
        goHome.setTextColor(COLOR_WHITE);
        goHome.setPadding(dp(12), dp(4), dp(12), dp(4));
        goHome.setMinimumHeight(dp(34));
        goHome.setBackground(roundedBox(0x28FFFFFF, 0x55FFFFFF, dp(1), dp(10)));
        // Hides the keyboard before leaving, so it does not stay open over the welcome screen.
        goHome.setOnClickListener(v -> { hideKeyboard(searchInput); showScreen(0); });
        topRow.addView(goHome, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)));
        header.addView(topRow, lpMatchWrapBottom(dp(10)));

        LinearLayout searchRow = new LinearLayout(this);
        searchRow.setOrientation(LinearLayout.HORIZONTAL);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackground(roundedBox(COLOR_WHITE, COLOR_GOLD, dp(2), dp(14)));
        searchRow.setPadding(dp(10), dp(2), dp(12), dp(2));

        searchInput = new EditText(this);
        searchInput.setHint("ابحث بالكلمة أو الحروف... مثل: صالح");
        searchInput.setHintTextColor(0xFF83938D);
        searchInput.setTextColor(COLOR_INK);
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A single-line field lets the keyboard show the search action key instead of a newline
        // key.
        searchInput.setSingleLine(true);
        searchInput.setBackground(null);
        searchInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setPadding(dp(6), dp(11), dp(4), dp(11));
        // The keyboard's search key only closes the keyboard and consumes the event; the search
        // itself already runs from the text watcher.
        searchInput.setOnEditorActionListener((v, id, ev) -> {
            hideKeyboard(searchInput);
            return true;
        });
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Debounce: each edit cancels the pending search and schedules a new one 70 ms later,
            // so fast typing ends in a single search on the final text. Example: three letters
            // typed 30 ms apart post three tasks, two are cancelled, and one search runs 70 ms
            // after the last letter. q is captured per edit, so the delayed task searches the text
            // as it was at that moment.
            @Override
            public void afterTextChanged(Editable s) {
                if (pendingSearchTask != null) mainHandler.removeCallbacks(pendingSearchTask);
                String q = s.toString();
                // Visibility depends on the trimmed text, so a box holding only spaces hides the
                // clear button.
                clearBtn.setVisibility(q.trim().isEmpty() ? View.GONE : View.VISIBLE);
                pendingSearchTask = () -> executeSearch(q);
                mainHandler.postDelayed(pendingSearchTask, 70);
            }
        });
        searchRow.addView(searchInput, lpWeight(1f, 0));

        clearBtn = new TextView(this);
        clearBtn.setText("×");
        clearBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        clearBtn.setTextColor(COLOR_INK);
        clearBtn.setGravity(Gravity.CENTER);
        clearBtn.setBackground(roundedBox(0xFFEAEFED, Color.TRANSPARENT, 0, dp(16)));
        clearBtn.setVisibility(View.GONE);
        // Emptying the text fires the watcher, whose search then takes the empty-query branch and
        // restores the prompt view.
        clearBtn.setOnClickListener(v -> {
            searchInput.setText("");
            searchInput.requestFocus();
        });
        searchRow.addView(clearBtn, new LinearLayout.LayoutParams(dp(32), dp(32)));
        header.addView(searchRow, lpMatchWrapBottom(0));
        screen.addView(header, lpMatchWrapBottom(0));

        View goldLine = new View(this);
        goldLine.setBackgroundColor(COLOR_GOLD);
        screen.addView(goldLine, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));

        TextView hint = new TextView(this);
        hint.setText("بحث فوري أثناء الكتابة — يتجاهل التشكيل والهمزات والتاء المربوطة/الهاء والياء/الألف المقصورة");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setTextColor(COLOR_MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(12), dp(8), dp(12), dp(6));
        screen.addView(hint, lpMatchWrapBottom(0));

        // Hidden until a search finds at least one match; executeSearch fills the summary text.
        resultsHeaderBar = new LinearLayout(this);
        resultsHeaderBar.setOrientation(LinearLayout.VERTICAL);
        resultsHeaderBar.setBackground(roundedBox(COLOR_EMERALD_SOFT, 0x330D4A3A, dp(1), dp(12)));
        resultsHeaderBar.setPadding(dp(14), dp(9), dp(14), dp(9));
        resultsHeaderBar.setVisibility(View.GONE);
        resultsSummaryText = new TextView(this);
        resultsSummaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        resultsSummaryText.setTypeface(Typeface.DEFAULT_BOLD);
        resultsSummaryText.setTextColor(COLOR_EMERALD);
        resultsHeaderBar.addView(resultsSummaryText);
        TextView resultsHint = new TextView(this);
        resultsHint.setText("اضغط على أي آية لعرض شرحها وتفسيرها ومعاني كلماتها");
        resultsHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        resultsHint.setTextColor(COLOR_GOLD_DARK);
        resultsHeaderBar.addView(resultsHint);
        LinearLayout.LayoutParams rbLp = lpMatchWrapBottom(dp(8));
        rbLp.leftMargin = dp(12); rbLp.rightMargin = dp(12);
        screen.addView(resultsHeaderBar, rbLp);

        // Holds the empty prompt, the no-results message and the result list on top of each other;
        // each branch of executeSearch makes exactly one of them visible.
        FrameLayout contentArea = new FrameLayout(this);

        emptyPromptView = new ScrollView(this);
        LinearLayout promptLayout = new LinearLayout(this);
        promptLayout.setOrientation(LinearLayout.VERTICAL);
        promptLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        promptLayout.setBackground(roundedBox(COLOR_WHITE, COLOR_BORDER, dp(1), dp(18)));
        promptLayout.setPadding(dp(18), dp(26), dp(18), dp(24));

        TextView promptTitleIcon = new TextView(this);
        promptTitleIcon.setText("✦");
        promptTitleIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        promptTitleIcon.setTextColor(COLOR_GOLD);
        promptLayout.addView(promptTitleIcon, lpWrapBottom(dp(6)));

        TextView promptTitle = new TextView(this);
        promptTitle.setText("ابدأ الكتابة في شريط البحث");
        promptTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        promptTitle.setTypeface(Typeface.DEFAULT_BOLD);
        promptTitle.setTextColor(COLOR_EMERALD_DARK);
        promptLayout.addView(promptTitle, lpWrapBottom(dp(6)));

        TextView promptDesc = new TextView(this);
        promptDesc.setText("ستظهر هنا جميع الآيات المطابقة بشكل واضح وكبير مع روابط مباشرة للتفسير ومعاني الكلمات.");
        promptDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        promptDesc.setTextColor(COLOR_MUTED);
        promptDesc.setGravity(Gravity.CENTER);
        promptLayout.addView(promptDesc, lpMatchWrapBottom(dp(16)));

        String[] suggestions = {"صالح", "الرحمن", "الصلاة", "الهدى", "مؤمن", "الجنة"};
        LinearLayout chipRow1 = new LinearLayout(this);
        chipRow1.setGravity(Gravity.CENTER);
        LinearLayout chipRow2 = new LinearLayout(this);
        chipRow2.setGravity(Gravity.CENTER);
        // The first three suggestions go into the top row and the others into the second row.
        for (int i = 0; i < suggestions.length; i++) {
            final String s = suggestions[i];
            Button chip = new Button(this);
            chip.setText(s);
            chip.setAllCaps(false);
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
            chip.setTypeface(Typeface.DEFAULT_BOLD);
            chip.setTextColor(COLOR_EMERALD);
            chip.setBackground(roundedBox(COLOR_EMERALD_SOFT, 0x440D4A3A, dp(1), dp(20)));
            chip.setPadding(dp(16), dp(6), dp(16), dp(6));
            chip.setMinimumHeight(dp(38));
            // Setting the text fires the text watcher, so the search runs through the same
            // debounce as typing; the cursor is then moved to the end of the word.
            chip.setOnClickListener(v -> {
                searchInput.setText(s);
                searchInput.setSelection(s.length());
                hideKeyboard(searchInput);
            });
            LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(40));
            cLp.setMargins(dp(5), dp(5), dp(5), dp(5));
            (i < 3 ? chipRow1 : chipRow2).addView(chip, cLp);
        }
        promptLayout.addView(chipRow1, lpMatchWrapBottom(dp(2)));
        promptLayout.addView(chipRow2, lpMatchWrapBottom(0));

        LinearLayout promptWrap = new LinearLayout(this);
        promptWrap.setOrientation(LinearLayout.VERTICAL);
        promptWrap.setPadding(dp(12), dp(6), dp(12), dp(16));
        promptWrap.addView(promptLayout, lpMatchWrapBottom(0));
        emptyPromptView.addView(promptWrap);
        contentArea.addView(emptyPromptView, matchParent());

        noResultsView = new LinearLayout(this);
        noResultsView.setOrientation(LinearLayout.VERTICAL);
        noResultsView.setGravity(Gravity.CENTER);
        noResultsView.setPadding(dp(24), dp(48), dp(24), dp(24));
        noResultsView.setVisibility(View.GONE);
        noResultsText = new TextView(this);
        noResultsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        noResultsText.setTextColor(COLOR_MUTED);
        noResultsText.setGravity(Gravity.CENTER);
        noResultsView.addView(noResultsText);
        contentArea.addView(noResultsView, matchParent());

        resultsListView = new ListView(this);
        resultsListView.setDivider(null);
        // With the drawn divider removed, the divider height only leaves a 10 dp gap between
        // cards.
        resultsListView.setDividerHeight(dp(10));
        resultsListView.setPadding(dp(12), dp(2), dp(12), dp(18));
        // Turning off clipping to padding lets cards scroll into the padded margins instead of
        // being cut off at them.
        resultsListView.setClipToPadding(false);
        resultsListView.setVisibility(View.GONE);
        resultsAdapter = new ResultsAdapter();
        resultsListView.setAdapter(resultsAdapter);
        // Opens the tapped ayah by its globalIndex, so the detail screen's previous/next buttons
        // then walk the full allAyahs order rather than only the matches.
        resultsListView.setOnItemClickListener((parent, view, pos, id) -> {
            if (pos >= 0 && pos < currentMatches.size()) {
                hideKeyboard(searchInput);
                openDetail(currentMatches.get(pos).globalIndex);
            }
        });
        contentArea.addView(resultsListView, matchParent());

        // Zero height with weight 1 gives the content area all the height left after the header
        // views.
        screen.addView(contentArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return screen;
    }

    /**
     * Runs on the main thread and scans every loaded ayah on each call. It ends in one of three
     * states: the empty prompt, a message in the no-results view, or the result list with its
     * summary bar.
     */
    private void executeSearch(String queryRaw) {
        // A null query is treated as empty, and trimming means a query of only spaces also resets
        // the screen.
        String raw = (queryRaw == null) ? "" : queryRaw.trim();
        // This reset branch runs even before loading finishes, since it touches no data.
        if (raw.isEmpty()) {
            currentQueryNorm = "";
            currentMatches.clear();
            resultsAdapter.notifyDataSetChanged();
            resultsHeaderBar.setVisibility(View.GONE);
            noResultsView.setVisibility(View.GONE);
            resultsListView.setVisibility(View.GONE);
            emptyPromptView.setVisibility(View.VISIBLE);
            return;
        }
        // Before loading, a non-empty query is dropped and the views keep their previous state;
        // the load callback re-runs it afterwards.
        if (!dataLoaded) return;
        // The normalized query is stored before matching, so the adapter's highlighting and the
        // detail screen both use this exact form.
        String queryNorm = ArabicSearch.normalize(raw, true);
        currentQueryNorm = queryNorm;
        currentMatches.clear();
        // A query that normalizes to nothing is shown a message asking for Arabic letters instead
        // of being matched against the ayahs.
        if (queryNorm.isEmpty()) {
            resultsAdapter.notifyDataSetChanged();
            resultsHeaderBar.setVisibility(View.GONE);
            emptyPromptView.setVisibility(View.GONE);
            resultsListView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            noResultsText.setText("يرجى كتابة حروف عربية واضحة للبحث.");
            return;
        }
        // Counts distinct surahs for the summary. Example: five matches in surahs 2, 2, 3, 3, 3
        // report 5 ayahs in 2 surahs.
        Set<Integer> affectedSurahs = new HashSet<>();
        for (int i = 0; i < allAyahs.size(); i++) {
            AyahEntry a = allAyahs.get(i);
            if (a.matches(queryNorm)) {
                currentMatches.add(a);
                affectedSurahs.add(a.surahNum);
            }
        }
        // Notified after the list is fully rebuilt, so the ListView never reads a partial result
        // set.
        resultsAdapter.notifyDataSetChanged();
        emptyPromptView.setVisibility(View.GONE);
        if (currentMatches.isEmpty()) {
            resultsHeaderBar.setVisibility(View.GONE);
            resultsListView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.VISIBLE);
            noResultsText.setText("لم يتم العثور على آيات تحتوي على «" + raw + "». جرّب كلمة أخرى.");
        } else {
            noResultsView.setVisibility(View.GONE);
            resultsHeaderBar.setVisibility(View.VISIBLE);
            resultsSummaryText.setText(
                    "تم العثور على " + currentMatches.size() + " آية في " + affectedSurahs.size() + " سورة");
            resultsListView.setVisibility(View.VISIBLE);
            // Jumps back to the first row, so a new result set does not open at the old scroll
            // position.
            resultsListView.setSelection(0);
        }
    }

    /**
     * بناء نص الآية بتلوين الكلمة المطابقة + رقم الآية بين الأقواس.
     */
    private CharSequence buildHighlightedText(AyahEntry a, boolean preferUthmani) {
        // Picks the script and searches its text for spans of the current query; the ayah number
        // is appended only after the spans are found.
        String text = preferUthmani ? a.uthmani : a.simple;
        // With no active query the verse is returned as plain text followed by its number in
        // ornate brackets.
        if (currentQueryNorm == null || currentQueryNorm.isEmpty()) {
            return text + " ﴿" + a.ayahNum + "﴾";
        }
        // If the chosen script yields no spans, the search is retried once with the opposite flag
        // value. That makes at most two calls: uthmani tries true then false, and simple tries
        // false then true.
        List<int[]> spans = ArabicSearch.findHighlightSpans(text, currentQueryNorm, preferUthmani);
        if (spans.isEmpty() && preferUthmani) {
            spans = ArabicSearch.findHighlightSpans(text, currentQueryNorm, false);
        }
        if (spans.isEmpty() && !preferUthmani) {
            spans = ArabicSearch.findHighlightSpans(text, currentQueryNorm, true);
        }
        // The number suffix comes after the verse, so span offsets computed on the verse alone
        // still line up inside the builder.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text + " ﴿" + a.ayahNum + "﴾");
        for (int[] s : spans) {
            // Spans are treated as [start, end) offsets into the verse text. Any span that is
            // empty, reversed or reaches past the text is skipped, so colouring never spills into
            // the appended number. Example: for a 40-character verse, [5, 9] is coloured and [38,
            // 45] is dropped.
            if (s[0] < 0 || s[1] > text.length() || s[0] >= s[1]) continue;
            ssb.setSpan(new BackgroundColorSpan(COLOR_HIGHLIGHT_BG), s[0], s[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.setSpan(new ForegroundColorSpan(COLOR_EMERALD_DARK), s[0], s[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    // ──────────────────────────────── 3) شاشة التفاصيل ────────────────────────────────
    private View buildDetailScreen() {
        // Builds a top bar with a back button and title, a scrolling column of verse, meanings and
        // commentary cards, and a fixed bottom row for previous, share and next.
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setBackgroundColor(COLOR_PAPER);

        LinearLayout topNav = new LinearLayout(this);
        topNav.setOrientation(LinearLayout.HORIZONTAL);
        topNav.setGravity(Gravity.CENTER_VERTICAL);
        topNav.setBackgroundColor(COLOR_EMERALD);
        topNav.setPadding(dp(12), dp(10), dp(12), dp(10));

        Button backToResults = new Button(this);
        backToResults.setText("→  النتائج");
        backToResults.setAllCaps(false);
        backToResults.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        backToResults.setTypeface(Typeface.DEFAULT_BOLD);
        backToResults.setTextColor(COLOR_EMERALD_DARK);
        backToResults.setBackground(roundedBox(COLOR_GOLD, COLOR_GOLD, 0, dp(10)));
        backToResults.setPadding(dp(14), dp(4), dp(14), dp(4));
        backToResults.setMinimumHeight(dp(38));
        // Returns to the search screen without re-running the search, so the list and its scroll
        // position stay as they were.
        backToResults.setOnClickListener(v -> showScreen(1));
        topNav.addView(backToResults, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)));

        detailHeaderTitle = new TextView(this);
        detailHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        detailHeaderTitle.setTypeface(Typeface.DEFAULT_BOLD);
        detailHeaderTitle.setTextColor(COLOR_WHITE);
        // Absolute LEFT gravity rather than START, so under the forced RTL layout the title text
        // sits at the left edge.
        detailHeaderTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        topNav.addView(detailHeaderTitle, lpWeight(1f, dp(10)));

        screen.addView(topNav, lpMatchWrapBottom(0));
        View line = new View(this);
        line.setBackgroundColor(COLOR_GOLD);
        screen.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));

        detailScrollView = new ScrollView(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(14), dp(12), dp(18));

        // بطاقة الآية
        LinearLayout ayahCard = new LinearLayout(this);
        ayahCard.setOrientation(LinearLayout.VERTICAL);
        ayahCard.setBackground(roundedBox(COLOR_WHITE, COLOR_BORDER, dp(2), dp(18)));
        ayahCard.setPadding(dp(14), dp(14), dp(14), dp(18));

        LinearLayout badgesRow = new LinearLayout(this);
        badgesRow.setOrientation(LinearLayout.HORIZONTAL);
        badgesRow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        detailSurahBadge = makeBadge(COLOR_EMERALD, COLOR_WHITE);
        detailAyahBadge = makeBadge(COLOR_GOLD_SOFT, COLOR_GOLD_DARK);
        detailMetaBadge = makeBadge(COLOR_PAPER, COLOR_MUTED);

        badgesRow.addView(detailSurahBadge, lpWrapMargin(dp(4)));
        badgesRow.addView(detailAyahBadge, lpWrapMargin(dp(4)));
        badgesRow.addView(detailMetaBadge, lpWrapMargin(dp(4)));
        ayahCard.addView(badgesRow, lpMatchWrapBottom(dp(10)));

        LinearLayout toggleRow = new LinearLayout(this);
        toggleRow.setOrientation(LinearLayout.HORIZONTAL);
        toggleRow.setGravity(Gravity.CENTER_VERTICAL);

        // The simple-script button starts active, matching the default value of
        // useUthmaniInDetail.
        btnScriptSimple = makeMiniToggle("إملائي", true);
        btnScriptUthmani = makeMiniToggle("عثماني", false);
        // Each script button sets the flag, restyles both buttons and re-renders only the verse;
        // the meanings and commentary do not change.
        btnScriptSimple.setOnClickListener(v -> {
            useUthmaniInDetail = false;
            updateScriptButtons();
            refreshDetailVerse();
        });
        btnScriptUthmani.setOnClickListener(v -> {
            useUthmaniInDetail = true;
            updateScriptButtons();
            refreshDetailVerse();
        });
        toggleRow.addView(btnScriptSimple, lpWrapMargin(dp(4)));
        toggleRow.addView(btnScriptUthmani, lpWrapMargin(dp(10)));

        Button smaller = makeMiniToggle("أ-", false);
        Button bigger = makeMiniToggle("أ+", false);
        // Steps the verse size by 3 sp within 19..40. From the default 26, going down gives 23,
        // 20, then 19 (20 - 3 = 17, clamped); going up gives 29, 32, 35, 38, then 40 (41 clamped).
        smaller.setOnClickListener(v -> {
            detailFontSp = Math.max(19f, detailFontSp - 3f);
            refreshDetailVerse();
        });
        bigger.setOnClickListener(v -> {
            detailFontSp = Math.min(40f, detailFontSp + 3f);
            refreshDetailVerse();
        });
        toggleRow.addView(smaller, lpWrapMargin(dp(4)));
        toggleRow.addView(bigger, lpWrapMargin(0));
        ayahCard.addView(toggleRow, lpMatchWrapBottom(dp(14)));

        detailAyahText = new TextView(this);
        detailAyahText.setTypeface(Typeface.SERIF);
        detailAyahText.setTextColor(COLOR_EMERALD_DARK);
        detailAyahText.setGravity(Gravity.CENTER);
        detailAyahText.setLineSpacing(dp(8), 1.25f);
        detailAyahText.setTextIsSelectable(true);
        ayahCard.addView(detailAyahText, lpMatchWrapBottom(0));
        content.addView(ayahCard, lpMatchWrapBottom(dp(14)));

        LinearLayout meaningsCard = new LinearLayout(this);
        meaningsCard.setOrientation(LinearLayout.VERTICAL);
        meaningsCard.setBackground(roundedBox(COLOR_WHITE, COLOR_GOLD, dp(1), dp(16)));
        meaningsCard.setPadding(dp(14), dp(14), dp(14), dp(14));

        TextView mTitle = new TextView(this);
        mTitle.setText("📖  معاني الكلمات — السراج في بيان غريب القرآن");
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setTextColor(COLOR_GOLD_DARK);
        meaningsCard.addView(mTitle, lpMatchWrapBottom(dp(8)));

        detailMeaningsText = new TextView(this);
        detailMeaningsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        detailMeaningsText.setTextColor(COLOR_INK);
        detailMeaningsText.setLineSpacing(dp(5), 1.2f);
        detailMeaningsText.setTextIsSelectable(true);
        meaningsCard.addView(detailMeaningsText, lpMatchWrapBottom(0));
        content.addView(meaningsCard, lpMatchWrapBottom(dp(14)));

        LinearLayout tafsirSection = new LinearLayout(this);
        tafsirSection.setOrientation(LinearLayout.VERTICAL);
        tafsirSection.setBackground(roundedBox(COLOR_WHITE, COLOR_BORDER, dp(1), dp(16)));
        tafsirSection.setPadding(dp(14), dp(14), dp(14), dp(14));

        TextView tafsirTitle = new TextView(this);
        tafsirTitle.setText("🕌  أشهر التفاسير");
        tafsirTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        tafsirTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tafsirTitle.setTextColor(COLOR_EMERALD_DARK);
        tafsirSection.addView(tafsirTitle, lpMatchWrapBottom(dp(10)));

        HorizontalScrollView tabScroll = new HorizontalScrollView(this);
        tabScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabsRow = new LinearLayout(this);
        tabsRow.setOrientation(LinearLayout.HORIZONTAL);
        String[][] tabDefs = {
                {"all", "عرض الكل"},
                {"muyassar", "الميسر"},
                {"saadi", "السعدي"},
                {"jalalayn", "الجلالين"}
        };
        // The list is cleared before the tabs are created, so it holds only the buttons that are
        // on screen.
        tafsirTabButtons.clear();
        for (int i = 0; i < tabDefs.length; i++) {
            final String key = tabDefs[i][0];
            String label = tabDefs[i][1];
            // The all tab starts active, matching the default value of currentTafsirFilter; the
            // key in the tag is what updateTafsirTabStyles compares.
            Button tab = makeMiniToggle(label, "all".equals(key));
            tab.setTag(key);
            // Changing the filter restyles the tabs and rebuilds only the commentary boxes for the
            // open ayah.
            tab.setOnClickListener(v -> {
                currentTafsirFilter = key;
                updateTafsirTabStyles();
                refreshDetailTafsirs();
            });
            tafsirTabButtons.add(tab);
            tabsRow.addView(tab, lpWrapMargin(dp(6)));
        }
        tabScroll.addView(tabsRow);
        tafsirSection.addView(tabScroll, lpMatchWrapBottom(dp(12)));

        detailTafsirsContainer = new LinearLayout(this);
        detailTafsirsContainer.setOrientation(LinearLayout.VERTICAL);
        tafsirSection.addView(detailTafsirsContainer, lpMatchWrapBottom(0));
        content.addView(tafsirSection, lpMatchWrapBottom(0));

        detailScrollView.addView(content, lpMatchWrapBottom(0));
        screen.addView(detailScrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottomNav = new LinearLayout(this);
        bottomNav.setOrientation(LinearLayout.HORIZONTAL);
        bottomNav.setBackgroundColor(COLOR_WHITE);
        bottomNav.setPadding(dp(10), dp(8), dp(10), dp(10));
        bottomNav.setWeightSum(3f);
        btnPrevAyah = makeBottomButton("← السابقة", false);
        Button shareBtn = makeBottomButton("مشاركة / نسخ", true);
        btnNextAyah = makeBottomButton("التالية →", false);
        // Both buttons step through allAyahs by index and ignore clicks at the ends, on top of
        // being disabled there by openDetail.
        btnPrevAyah.setOnClickListener(v -> { if (currentDetailIndex > 0) openDetail(currentDetailIndex - 1); });
        btnNextAyah.setOnClickListener(v -> { if (currentDetailIndex < allAyahs.size() - 1) openDetail(currentDetailIndex + 1); });
        shareBtn.setOnClickListener(v -> shareCurrentAyah());
        bottomNav.addView(btnPrevAyah, lpWeight(1f, dp(4)));
        bottomNav.addView(shareBtn, lpWeight(1f, dp(4)));
        bottomNav.addView(btnNextAyah, lpWeight(1f, dp(4)));
        screen.addView(bottomNav, lpMatchWrapBottom(0));

        return screen;
    }

    /**
     * Fills the header, badges, verse, meanings and commentary for allAyahs[index], then switches
     * to the detail screen and scrolls to the top. An out-of-range index is ignored and the
     * current screen stays as it is.
     */
    private void openDetail(int index) {
        if (index < 0 || index >= allAyahs.size()) return;
        currentDetailIndex = index;
        AyahEntry a = allAyahs.get(index);
        detailHeaderTitle.setText("سورة " + a.surahName + " (" + a.ayahNum + ")");
        detailSurahBadge.setText("سورة " + a.surahName);
        detailAyahBadge.setText("آية " + a.ayahNum + " / " + a.ayahCount);
        detailMetaBadge.setText(a.revelation + " • ج " + a.juz + " • ص " + a.page);

        // The verse is highlighted with the last search query even when stepping to ayahs that did
        // not match; if no span is found, it is shown unhighlighted.
        refreshDetailVerse();

        // Null or blank meanings are replaced by a fixed fallback sentence, so the card is never
        // empty.
        String meanings = (a.meanings != null) ? a.meanings.trim() : "";
        detailMeaningsText.setText(meanings.isEmpty()
                ? "كلمات هذه الآية واضحة المعنى، ويمكنك مراجعة التفاسير المفصّلة أدناه."
                : meanings);

        refreshDetailTafsirs();
        // Index 0 disables the previous button and the last index disables the next button; every
        // other index enables both.
        btnPrevAyah.setEnabled(index > 0);
        btnNextAyah.setEnabled(index < allAyahs.size() - 1);
        showScreen(2);
        // Scrolls after the screen is shown, so each newly opened ayah starts at the verse card
        // rather than at the old scroll position.
        detailScrollView.scrollTo(0, 0);
    }

    /**
     * Applies the current font size and script to the open ayah; the size and script buttons call
     * it, and so does openDetail.
     */
    private void refreshDetailVerse() {
        if (currentDetailIndex < 0 || currentDetailIndex >= allAyahs.size()) return;
        AyahEntry a = allAyahs.get(currentDetailIndex);
        detailAyahText.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailFontSp);
        detailAyahText.setText(buildHighlightedText(a, useUthmaniInDetail));
    }

    /**
     * Rebuilds the commentary boxes from scratch on each call. Old boxes are removed before the
     * index check, so the container is emptied even when no ayah is open.
     */
    private void refreshDetailTafsirs() {
        detailTafsirsContainer.removeAllViews();
        if (currentDetailIndex < 0 || currentDetailIndex >= allAyahs.size()) return;
        AyahEntry a = allAyahs.get(currentDetailIndex);

        String[][] tafsirs = {
                {"muyassar", "التفسير الميسر — مجمع الملك فهد", a.tafsirMuyassar},
                {"saadi", "تفسير السعدي — تيسير الكريم الرحمن", a.tafsirSaadi},
                {"jalalayn", "تفسير الجلالين", a.tafsirJalalayn}
        };
        int shown = 0;
        for (String[] t : tafsirs) {
            // With filter all, every row passes; otherwise only the row whose key equals the
            // filter does. Example: filter saadi skips the muyassar and jalalayn rows.
            if (!"all".equals(currentTafsirFilter) && !currentTafsirFilter.equals(t[0])) continue;
            String text = (t[2] != null) ? t[2].trim() : "";
            // Null or blank commentary is skipped and not counted, so the all view shows only the
            // texts that exist.
            if (text.isEmpty()) continue;
            shown++;
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setBackground(roundedBox(COLOR_PAPER, COLOR_BORDER, dp(1), dp(12)));
            box.setPadding(dp(12), dp(10), dp(12), dp(12));

            TextView label = new TextView(this);
            label.setText(t[1]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
            label.setTypeface(Typeface.DEFAULT_BOLD);
            label.setTextColor(COLOR_EMERALD);
            box.addView(label, lpMatchWrapBottom(dp(6)));

            TextView body = new TextView(this);
            body.setText(text);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
            body.setTextColor(COLOR_INK);
            body.setLineSpacing(dp(5), 1.2f);
            body.setTextIsSelectable(true);
            box.addView(body, lpMatchWrapBottom(0));
            detailTafsirsContainer.addView(box, lpMatchWrapBottom(dp(10)));
        }
        // Shown when the filter and empty texts leave nothing, for example filter jalalayn on an
        // ayah whose jalalayn text is blank.
        if (shown == 0) {
            TextView empty = new TextView(this);
            empty.setText("لا يوجد نص متاح لهذا التفسير في هذه الآية.");
            empty.setTextColor(COLOR_MUTED);
            detailTafsirsContainer.addView(empty);
        }
    }

    /**
     * Builds a plain-text share message for the open ayah, copies it to the clipboard, and then
     * offers the system share chooser.
     */
    private void shareCurrentAyah() {
        if (currentDetailIndex < 0 || currentDetailIndex >= allAyahs.size()) return;
        AyahEntry a = allAyahs.get(currentDetailIndex);
        // Uses whichever script the detail screen currently shows.
        String ayahText = useUthmaniInDetail ? a.uthmani : a.simple;
        StringBuilder sb = new StringBuilder();
        sb.append("سورة ").append(a.surahName).append(" — الآية ").append(a.ayahNum).append("\n");
        sb.append("﴿ ").append(ayahText).append(" ﴾\n\n");
        // Meanings and commentary sections are added only when not blank, and only the muyassar
        // commentary is included whatever tab is selected.
        if (a.meanings != null && !a.meanings.trim().isEmpty()) {
            sb.append("【معاني الكلمات】\n").append(a.meanings.trim()).append("\n\n");
        }
        if (a.tafsirMuyassar != null && !a.tafsirMuyassar.trim().isEmpty()) {
            sb.append("【التفسير الميسر】\n").append(a.tafsirMuyassar.trim());
        }
        // The final trim removes trailing blank lines left when the later sections are absent.
        String shareText = sb.toString().trim();

        // The copy happens before sharing, so the text is on the clipboard even when no share
        // target is chosen or the chooser fails.
        ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cb != null) {
            cb.setPrimaryClip(ClipData.newPlainText("القرآن الكريم", shareText));
        }
        // If starting the chooser throws, the toast reports the clipboard copy made above.
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, "سورة " + a.surahName + " - آية " + a.ayahNum);
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(share, "مشاركة الآية وتفسيرها"));
        } catch (Exception e) {
            Toast.makeText(this, "تم نسخ الآية وتفسيرها بنجاح", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both buttons are restyled together, so exactly one looks active.
     */
    private void updateScriptButtons() {
        styleMiniToggle(btnScriptSimple, !useUthmaniInDetail);
        styleMiniToggle(btnScriptUthmani, useUthmaniInDetail);
    }

    /**
     * Compares each button's tag with the filter key, so exactly the tab for the current filter is
     * styled active.
     */
    private void updateTafsirTabStyles() {
        for (Button b : tafsirTabButtons) {
            styleMiniToggle(b, currentTafsirFilter.equals(b.getTag()));
        }
    }

    /**
     * Sets exactly the matching screen visible and hides the other two; a value outside 0..2 would
     * hide all three.
     */
    private void showScreen(int screen) {
        currentScreen = screen;
        welcomeScreen.setVisibility(screen == 0 ? View.VISIBLE : View.GONE);
        searchScreen.setVisibility(screen == 1 ? View.VISIBLE : View.GONE);
        detailScreen.setVisibility(screen == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Back steps from detail to search, then from search to welcome; on the welcome screen it
     * falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentScreen == 2) { showScreen(1); return true; }
            if (currentScreen == 1) { hideKeyboard(searchInput); showScreen(0); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    // ──────────────────────────────── محوّل البيانات ────────────────────────────────
    private class ResultsAdapter extends BaseAdapter {
        /**
         * The adapter has no copy of its own; it reads currentMatches, so counts and rows always
         * reflect the latest search.
         */
        @Override public int getCount() { return currentMatches.size(); }
        @Override public AyahEntry getItem(int pos) { return currentMatches.get(pos); }
        /**
         * Row ids are globalIndex values, which are unique per ayah and stay the same across
         * searches.
         */
        @Override public long getItemId(int pos) { return currentMatches.get(pos).globalIndex; }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            Holder h;
            // A recycled card reuses its Holder from the tag; only a new card builds its views.
            if (convertView == null) {
                LinearLayout card = new LinearLayout(MainActivity.this);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(roundedBox(COLOR_WHITE, COLOR_BORDER, dp(1), dp(15)));
                card.setPadding(dp(14), dp(12), dp(14), dp(12));

                LinearLayout topLine = new LinearLayout(MainActivity.this);
                topLine.setOrientation(LinearLayout.HORIZONTAL);
                topLine.setGravity(Gravity.CENTER_VERTICAL);
                TextView ref = new TextView(MainActivity.this);
                ref.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                ref.setTypeface(Typeface.DEFAULT_BOLD);
                ref.setTextColor(COLOR_EMERALD);
                topLine.addView(ref, lpWeight(1f, 0));

                TextView hint = new TextView(MainActivity.this);
                hint.setText("التفسير والمعاني ←");
                hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
                hint.setTypeface(Typeface.DEFAULT_BOLD);
                hint.setTextColor(COLOR_EMERALD_MID);
                hint.setBackground(roundedBox(COLOR_EMERALD_SOFT, Color.TRANSPARENT, 0, dp(12)));
                hint.setPadding(dp(10), dp(4), dp(10), dp(4));
                topLine.addView(hint);
                card.addView(topLine, lpMatchWrapBottom(dp(8)));

                TextView verse = new TextView(MainActivity.this);
                verse.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
                verse.setTypeface(Typeface.SERIF);
                verse.setTextColor(COLOR_INK);
                verse.setLineSpacing(dp(6), 1.2f);
                card.addView(verse, lpMatchWrapBottom(0));

                h = new Holder(ref, verse);
                card.setTag(h);
                convertView = card;
            } else {
                h = (Holder) convertView.getTag();
            }

            AyahEntry a = currentMatches.get(pos);
            h.ref.setText("سورة " + a.surahName + " — الآية " + a.ayahNum);
            // Result cards always show the simple script, whatever the detail screen's script
            // toggle says.
            h.verse.setText(buildHighlightedText(a, false));
            return convertView;
        }
    }

    /**
     * Keeps direct references to a card's two changing text views, so recycled rows can be rebound
     * without walking the view tree.
     */
    private static class Holder {
        final TextView ref;
        final TextView verse;
        Holder(TextView ref, TextView verse) { this.ref = ref; this.verse = verse; }
    }

    // ──────────────────────────────── دوال مساعدة للترتيب والألوان ────────────────────────────────
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Returns a new drawable on every call, so views never share a mutable background. The stroke
     * is applied only when its width is positive, and the radius applies to all corners.
     */
    private GradientDrawable roundedBox(int fillColor, int strokeColor, int strokePx, int radiusPx) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fillColor);
        if (strokePx > 0) bg.setStroke(strokePx, strokeColor);
        bg.setCornerRadius(radiusPx);
        return bg;
    }

    /**
     * Creates an empty rounded label; openDetail sets its text.
     */
    private TextView makeBadge(int bgColor, int textColor) {
        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(textColor);
        tv.setBackground(roundedBox(bgColor, COLOR_BORDER, dp(1), dp(14)));
        tv.setPadding(dp(10), dp(4), dp(10), dp(4));
        return tv;
    }

    /**
     * Creates a compact button whose colours come from styleMiniToggle, so later restyling matches
     * the initial look.
     */
    private Button makeMiniToggle(String label, boolean active) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setPadding(dp(12), dp(4), dp(12), dp(4));
        b.setMinimumWidth(dp(42));
        b.setMinimumHeight(dp(34));
        styleMiniToggle(b, active);
        return b;
    }

    /**
     * Active buttons get white text on a filled background, inactive ones get ink text on a
     * bordered paper background; a new drawable replaces the old one each time.
     */
    private void styleMiniToggle(Button b, boolean active) {
        if (active) {
            b.setTextColor(COLOR_WHITE);
            b.setBackground(roundedBox(COLOR_EMERALD, COLOR_EMERALD, dp(1), dp(14)));
        } else {
            b.setTextColor(COLOR_INK);
            b.setBackground(roundedBox(COLOR_PAPER, COLOR_BORDER, dp(1), dp(14)));
        }
    }

    /**
     * The primary style is filled and has no stroke; the other style is paper with a 1 dp border.
     */
    private Button makeBottomButton(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setMinimumHeight(dp(44));
        if (primary) {
            b.setTextColor(COLOR_WHITE);
            b.setBackground(roundedBox(COLOR_EMERALD, COLOR_EMERALD, 0, dp(12)));
        } else {
            b.setTextColor(COLOR_EMERALD_DARK);
            b.setBackground(roundedBox(COLOR_PAPER, COLOR_BORDER, dp(1), dp(12)));
        }
        return b;
    }

    /**
     * FrameLayout params suit both the root's children and the scroll views' children, since
     * ScrollView is a FrameLayout.
     */
    private FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private LinearLayout.LayoutParams lpWrapBottom(int marginBottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = marginBottom;
        return lp;
    }

    private LinearLayout.LayoutParams lpMatchWrapBottom(int marginBottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = marginBottom;
        return lp;
    }

    /**
     * Zero width with a weight makes the row split its width by weight; the margin is applied to
     * both left and right.
     */
    private LinearLayout.LayoutParams lpWeight(float weight, int marginHorizontal) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
        lp.setMargins(marginHorizontal, 0, marginHorizontal, 0);
        return lp;
    }

    /**
     * Gives a fixed 34 dp height and sets only the left margin.
     */
    private LinearLayout.LayoutParams lpWrapMargin(int marginLeft) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(34));
        lp.leftMargin = marginLeft;
        return lp;
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard as a non-explicit request, which the input method may
     * decline.
     */
    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
}
