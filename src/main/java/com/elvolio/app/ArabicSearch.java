package com.elvolio.app;

import java.util.ArrayList;
import java.util.List;

/**
 * Arabic search normalization.
 *
 * Strips harakat, Quranic annotation marks, tatweel, zero-width characters and
 * punctuation, collapses whitespace, and folds letter variants: the alef-hamza
 * variants and alef-wasla to plain alef, ta marbuta to ha, alef maqsura and
 * yeh variants to yeh, waw-hamza to waw, keheh to kaf. A standalone hamza is
 * dropped.
 *
 * When {@code keepAlefMark} is true (for Uthmani text, which writes many long
 * vowels as a superscript dagger alef), U+0670 is kept and folded to the plain
 * alef U+0627 instead of being stripped, so a query spelled with a full alef
 * still matches.
 */
public final class ArabicSearch {
    private ArabicSearch() {}

    /** Normalize text for matching. Single-space separated, no harakat/punctuation/leading-trailing space. */
    public static String normalize(String s, boolean keepAlefMark) {
        // Null and empty input both give the empty string, so callers can run contains() on the
        // result without a null check.
        if (s == null || s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.length());
        // Starting as if just after a space drops leading whitespace, and a run of whitespace
        // never emits more than one space.
        boolean lastSpace = true;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Marks are dropped before any other test, so a mark between two letters never splits
            // a word.
            if (isIgnoredMark(c, keepAlefMark)) continue;
            if (Character.isWhitespace(c)) {
                if (!lastSpace) { sb.append(' '); lastSpace = true; }
                continue;
            }
            if (isPunctuation(c)) continue;
            char n = normalizeChar(c, keepAlefMark);
            if (n == 0) continue;
            sb.append(n);
            lastSpace = false;
        }
        // At most one trailing space can remain, from a final whitespace run, and it is trimmed
        // here.
        int end = sb.length();
        while (end > 0 && sb.charAt(end - 1) == ' ') end--;
        return sb.substring(0, end);
    }

    /**
     * Map every occurrence of {@code query} in the normalized form of
     * {@code original} back to the ORIGINAL (unstripped) text. Returns
     * {@code [start, end)} half-open spans into {@code original}, ready to
     * pass straight to {@code SpannableString.setSpan}. Marks that follow a
     * matched letter are included in its span; overlapping spans are merged.
     */
    public static List<int[]> findHighlightSpans(String original, String query, boolean keepAlefMark) {
        List<int[]> spans = new ArrayList<>();
        // The query is searched as given, not normalized here, so it must already be in
        // normalize() form to hit anything. An empty query would make indexOf return the same
        // index forever, so it is rejected up front.
        if (original == null || query == null || query.isEmpty()) return spans;

        // Build the same normalized string normalize() produces, but ALSO keep
        // a parallel [start,end) original-index range for every normalized char.
        int n = original.length();
        // Each original char yields at most one normalized char, so n slots always suffice.
        char[] nch = new char[n];
        int[] nstart = new int[n];
        int[] nend = new int[n];
        int m = 0;
        boolean lastSpace = true;
        for (int i = 0; i < n; i++) {
            char c = original.charAt(i);
            if (isIgnoredMark(c, keepAlefMark)) {
                // extend the previous normalized char's range to swallow this mark
                if (m > 0 && !lastSpace) nend[m - 1] = i + 1;
                continue;
            }
            if (Character.isWhitespace(c)) {
                if (lastSpace) continue; // collapse a run of spaces to one
                nch[m] = ' '; nstart[m] = i; nend[m] = i + 1; m++;
                lastSpace = true;
                continue;
            }
            if (isPunctuation(c)) continue; // dropped entirely, not even counted
            char nc = normalizeChar(c, keepAlefMark);
            if (nc == 0) {
                // e.g. a standalone hamza — dropped, but its range folds
                // into the previous normalized character
                if (m > 0 && !lastSpace) nend[m - 1] = i + 1;
                continue;
            }
            nch[m] = nc; nstart[m] = i; nend[m] = i + 1; m++;
            lastSpace = false;
        }
        String normalized = new String(nch, 0, m);

        int qlen = query.length();
        int searchFrom = 0;
        // Worked example: letter, mark, letter, mark, letter, mark normalizes to three letters
        // with ranges [0,2), [2,4) and [4,6). A query matching the last two letters gives the span
        // [2,6).
        while (searchFrom <= m - qlen) {
            int hit = normalized.indexOf(query, searchFrom);
            if (hit < 0) break;
            int start = nstart[hit];
            int last = hit + qlen - 1; // last normalized char included in the hit
            int end = nend[last];      // may extend past it, over trailing marks
            // merge overlapping/adjacent spans so highlights stay unambiguous
            if (!spans.isEmpty() && start <= spans.get(spans.size() - 1)[1]) {
                int[] prev = spans.get(spans.size() - 1);
                if (end > prev[1]) prev[1] = end;
            } else {
                spans.add(new int[]{start, end});
            }
            // Resuming after the hit keeps matches non-overlapping, so a two-letter query in three
            // identical letters hits only once.
            searchFrom = hit + qlen;
        }
        return spans;
    }

    public static boolean isIgnoredMark(char c, boolean keepAlefMark) {
        // Tested first so the flag alone decides. When kept, normalizeChar folds it to a plain
        // alef.
        if (c == 0x0670) return !keepAlefMark; // dagger alef — folded below when kept
        return (c >= 0x0610 && c <= 0x061A)   // sign-style overhead marks
            || (c >= 0x064B && c <= 0x065F)   // harakat + sukun + shadda…
            || (c >= 0x06D6 && c <= 0x06ED)   // …and Quranic annotation marks, but NOT
            //   the 0671-0673 alef-shaped letters ٱ/ٲ/ٳ which
            //   normalizeChar below must see, not skip.
            || c == 0x0640             // tatweel
            || c == 0xFEFF             // BOM / zero-width no-break space
            || (c >= 0x200B && c <= 0x200F); // zero-width chars and direction marks
    }

    public static boolean isPunctuation(char c) {
        switch (c) {
            case ',': case '.': case ':': case '-': case '_': case '!':
            case '(': case ')': case '[': case ']': case '{': case '}': case '"': case '\'':
            case 0x060C: case 0x061B: case 0x061F: // Arabic , ; ?
            case 0xFD3E: case 0xFD3F:             // Ornate parens
            case 0x06DE: case 0x06E9:             // Rub el hizb / place of sajdah
                return true;
            default:
                return false;
        }
    }

    /**
     * A return of 0 means drop the character, and callers must test for it before appending.
     */
    public static char normalizeChar(char c, boolean keepAlefMark) {
        switch (c) {
            case 0x0623: case 0x0625: case 0x0622: // أ إ آ → ا
            case 0x0671: case 0x0672: case 0x0673: // ٱ ٲ ٳ (alef wasla) → ا
            case 0x0675:                           // ٵ → ا
                return 0x0627;
            case 0x0670: // dagger alef: read as a plain alef when kept, dropped otherwise
                return keepAlefMark ? (char) 0x0627 : 0;
            case 0x0629: return 0x0647; // ة → ه
            case 0x0649: return 0x064A; // ى → ي
            case 0x0624: return 0x0648; // ؤ → و
            case 0x0626: return 0x064A; // ئ → ي
            case 0x06CC: return 0x064A; // ی → ي
            case 0x06A9: return 0x0643; // ک → ك   (persian keheh variant)
            case 0x0621: return 0;      // standalone hamza: DROP
            case 0x06C0: return 0x0647; // ۀ → ه
            default: return c;
        }
    }
}
