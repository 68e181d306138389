/*
 * Pins down the matching rules of ArabicSearch. normalize folds letter variants and strips marks.
 * findHighlightSpans maps hits found in normalized text back to offsets in the raw text.
 * AyahEntry.matches searches through several normalized keys. The boolean passed to normalize and
 * findHighlightSpans decides whether the dagger alef stays as an alef or is dropped.
 */
package com.elvolio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** Job 11: the matching rules that search, highlighting and the script toggle rest on. */
public class ArabicSearchTest {

    @Test
    public void normalizeFoldsLetterFormsAndDropsMarks() {
        assertEquals("اااا", ArabicSearch.normalize("أإآٱ", false));
        assertEquals("رحمه هدي مومن بيي كهه", ArabicSearch.normalize("رحمة هدى مؤمن بئی کۀة", false));
        // harakat, tatweel, zero-width marks and punctuation go; whitespace runs fold and trim
        assertEquals("الحمد لله", ArabicSearch.normalize("  الْحَمْــدُ\u200C،  لِلَّهِ!  ", false));
        // Null input and input with no letters at all both come back as the empty string,
        // whichever way the flag is set.
        assertEquals("", ArabicSearch.normalize(null, true));
        assertEquals("", ArabicSearch.normalize("!!!", true));
    }

    @Test
    public void daggerAlefIsKeptAsAlefOrDroppedAndHamzaAloneIsDropped() {
        assertEquals("مالك", ArabicSearch.normalize("مَٰلِكِ", true));
        assertEquals("ملك", ArabicSearch.normalize("مَٰلِكِ", false));
        // The lone hamza after the alef is removed rather than folded, and the tanwin goes with
        // the other marks.
        assertEquals("سما", ArabicSearch.normalize("سَمَاءٌ", false));
    }

    @Test
    public void highlightSpansMapBackOverMarksAndMerge() {
        // the span of رب covers its harakat and shadda
        List<int[]> spans = ArabicSearch.findHighlightSpans("قل رَبِّ", "رب", false);
        assertEquals(1, spans.size());
        // The span is [start, end) in the raw text: "قل " fills offsets 0 to 2, then ر, ب and
        // their three marks fill 3 to 7, so the end is 8.
        assertArrayEquals(new int[]{3, 8}, spans.get(0));
        // the dagger alef matches an alef only when it is kept
        assertEquals(1, ArabicSearch.findHighlightSpans("مَٰلِكِ", "مالك", true).size());
        assertTrue(ArabicSearch.findHighlightSpans("مَٰلِكِ", "مالك", false).isEmpty());
        // two adjacent hits become one span
        spans = ArabicSearch.findHighlightSpans("بب", "ب", false);
        assertEquals(1, spans.size());
        // Each ب hits alone as [0,1] and [1,2]; because they touch, they merge into [0,2].
        assertArrayEquals(new int[]{0, 2}, spans.get(0));
        assertTrue(ArabicSearch.findHighlightSpans("بب", "", false).isEmpty());
    }

    @Test
    public void ayahMatchesThroughEachKeyAndFallsBackToSimple() {
        AyahEntry noAudio = entry("مَٰلِكِ", "سيد", "");
        assertTrue(noAudio.matches("مالك"));  // Uthmani, dagger alef as alef
        assertTrue(noAudio.matches("ملك"));   // Uthmani, dagger alef dropped
        // When the third text is non-empty, it is searched in place of the simple spelling, so سيد
        // stops matching below.
        assertTrue(noAudio.matches("سيد"));   // simple spelling, as "c" is empty
        AyahEntry withAudio = entry("مَٰلِكِ", "سيد", "حَمْد");
        assertTrue(withAudio.matches("حمد"));
        assertFalse(withAudio.matches("سيد"));
    }

    private static AyahEntry entry(String uthmani, String simple, String audio) {
        // Every other constructor argument is a zero, a one or an empty string, so only the three
        // texts vary between entries.
        return new AyahEntry(0, 1, "", "", 1, 1, 1, 1, uthmani, simple, audio, "", "", "", "");
    }
}
