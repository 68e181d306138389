package com.elvolio.app;

/** One ayah, pre-normalized so per-keystroke search is just substring checks. */
public final class AyahEntry {
    public final int globalIndex;
    public final int surahNum;
    public final String surahName;
    public final String revelation;
    public final int ayahCount;
    public final int ayahNum;
    public final int page;
    public final int juz;
    public final String uthmani;
    public final String simple;
    public final String meanings;
    public final String tafsirMuyassar;
    public final String tafsirSaadi;
    public final String tafsirJalalayn;

    // Normalized search keys (see ArabicSearch for the rule set).
    public final String normSimple;       // audio-tashkeel text (or simple spelling), dagger alef dropped
    public final String normUthmaniAlif;  // Uthmani text, dagger alef folded to a plain alef
    public final String normUthmaniPlain; // Uthmani text, dagger alef dropped

    /**
     * Null texts are tolerated because normalize() turns them into empty keys, which match no
     * non-empty query.
     */
    public AyahEntry(int globalIndex, int surahNum, String surahName, String revelation,
                     int ayahCount, int ayahNum, int page, int juz,
                     String uthmani, String simple, String audioTashkeel, String meanings,
                     String tafsirMuyassar, String tafsirSaadi, String tafsirJalalayn) {
        this.globalIndex = globalIndex;
        this.surahNum = surahNum;
        this.surahName = surahName;
        this.revelation = revelation;
        this.ayahCount = ayahCount;
        this.ayahNum = ayahNum;
        this.page = page;
        this.juz = juz;
        this.uthmani = uthmani;
        this.simple = simple;
        this.meanings = meanings;
        this.tafsirMuyassar = tafsirMuyassar;
        this.tafsirSaadi = tafsirSaadi;
        this.tafsirJalalayn = tafsirJalalayn;
        // Prefer the audio-tashkeel text; fall back to the simple spelling
        // when it is missing or empty.
        String strictSrc = (audioTashkeel != null && !audioTashkeel.isEmpty()) ? audioTashkeel : simple;
        this.normSimple = ArabicSearch.normalize(strictSrc, false);
        // Uthmani with the dagger alef read as a plain alef.
        this.normUthmaniAlif = ArabicSearch.normalize(uthmani, true);
        // Uthmani with the dagger alef stripped.
        this.normUthmaniPlain = ArabicSearch.normalize(uthmani, false);
    }

    /**
     * q is compared raw, so it must already be normalized. An empty q matches every entry. A hit
     * in any one key counts, so a Uthmani word is found whether the query spells its long vowel
     * with a full alef or leaves it out.
     */
    public boolean matches(String q) {
        return normSimple.contains(q) || normUthmaniAlif.contains(q)
                || normUthmaniPlain.contains(q);
    }
}
