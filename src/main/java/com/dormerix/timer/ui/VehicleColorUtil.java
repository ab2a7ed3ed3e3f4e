/*
 * Turns free-text vehicle color descriptions into JavaFX Color values for display. parse
 * normalises the input, then tries a lowercase name table built by getColorMap, then the JavaFX
 * web-color parser, and finally a longest-substring search over the same table. It returns null
 * when every step fails. The table is held in one static field, filled on first use and read by
 * every later call. The class has only static members and cannot be instantiated.
 */
package com.dormerix.timer.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

import org.jetbrains.annotations.Nullable;

/**
 * Maps vehicle color names to JavaFX Colors via a built-in table of common
 * automotive color names. Case-insensitive exact lookup with hex/web color fallback
 * and substring fuzzy matching. Returns null if no match is found.
 */
public final class VehicleColorUtil {

    /**
     * Private so that no instance is ever created; callers use the static parse method.
     */
    private VehicleColorUtil() {}

    /**
     * Lookup table keyed by lowercase names. It stays null until the first getColorMap call fills
     * it, and that map is then reused for every lookup.
     */
    private static Map<String, Color> colorMap;

    /**
     * Returns the name table, building it on the first call. Every key is lowercase, and many
     * entries are aliases that share one color value: spelling variants such as gray and grey, or
     * a name with and without a trailing hue word. Either spelling then hits the exact-match step
     * in parse.
     */
    private static Map<String, Color> getColorMap() {
        if (colorMap != null) return colorMap;
        // Initial capacity hint for the HashMap. Entries are only added here and are never removed
        // afterwards.
        colorMap = new HashMap<>(180);

        // ── Whites ──────────────────────────────────────────────────
        colorMap.put("white", Color.web("#FFFFFF"));
        colorMap.put("pearl", Color.web("#F5F0E8"));
        // Listed both with and without "white", so both phrasings match exactly. With extra words,
        // as in "pearl white tricoat", the substring step in parse prefers the 11-character "pearl
        // white" over the 5-character "pearl" or "white".
        colorMap.put("pearl white", Color.web("#F5F0E8"));
        colorMap.put("ivory", Color.web("#FFFFF0"));
        colorMap.put("cream", Color.web("#FFFDD0"));
        colorMap.put("snow", Color.web("#FFFAFA"));
        colorMap.put("arctic white", Color.web("#F4F6F0"));
        colorMap.put("alpine white", Color.web("#F2F2F2"));
        colorMap.put("oxford white", Color.web("#F1EFE2"));
        colorMap.put("summit white", Color.web("#EAEAEA"));

        // ── Blacks ──────────────────────────────────────────────────
        colorMap.put("black", Color.web("#1A1A1A"));
        colorMap.put("jet black", Color.web("#0A0A0A"));
        // Plain "midnight" has its own value, different from "midnight black". For "midnight black
        // metallic" the substring step finds "midnight" (8), "black" (5) and "midnight black"
        // (14), and the longest, the black entry, wins.
        colorMap.put("midnight", Color.web("#191970"));
        colorMap.put("midnight black", Color.web("#0D0D0D"));
        colorMap.put("obsidian", Color.web("#1B1B1B"));
        colorMap.put("onyx", Color.web("#151515"));
        colorMap.put("ebony", Color.web("#222222"));

        // ── Grays / Silvers ─────────────────────────────────────────
        colorMap.put("gray", Color.web("#808080"));
        // Both spellings map to the same value, as do the dark, light and nardo variants below, so
        // the spelling chosen does not change the result.
        colorMap.put("grey", Color.web("#808080"));
        colorMap.put("silver", Color.web("#C0C0C0"));
        colorMap.put("charcoal", Color.web("#36454F"));
        colorMap.put("gunmetal", Color.web("#4A5459"));
        colorMap.put("graphite", Color.web("#5C5C5C"));
        colorMap.put("slate", Color.web("#708090"));
        colorMap.put("titanium", Color.web("#878681"));
        colorMap.put("pewter", Color.web("#8E8E8E"));
        colorMap.put("ash", Color.web("#B2BEB5"));
        colorMap.put("dark gray", Color.web("#5A5A5A"));
        colorMap.put("dark grey", Color.web("#5A5A5A"));
        colorMap.put("light gray", Color.web("#B0B0B0"));
        colorMap.put("light grey", Color.web("#B0B0B0"));
        colorMap.put("magnetic gray", Color.web("#6C6C6C"));
        colorMap.put("cement", Color.web("#9D9D93"));
        colorMap.put("steel", Color.web("#71797E"));
        colorMap.put("nardo gray", Color.web("#8A8D8F"));
        colorMap.put("nardo grey", Color.web("#8A8D8F"));

        // ── Reds ────────────────────────────────────────────────────
        colorMap.put("red", Color.web("#CC0000"));
        colorMap.put("dark red", Color.web("#8B0000"));
        colorMap.put("bright red", Color.web("#EE0000"));
        colorMap.put("cherry", Color.web("#9B111E"));
        colorMap.put("cherry red", Color.web("#9B111E"));
        colorMap.put("crimson", Color.web("#DC143C"));
        colorMap.put("scarlet", Color.web("#FF2400"));
        colorMap.put("ruby", Color.web("#9B111E"));
        colorMap.put("burgundy", Color.web("#800020"));
        colorMap.put("maroon", Color.web("#800000"));
        colorMap.put("wine", Color.web("#722F37"));
        colorMap.put("garnet", Color.web("#733635"));
        colorMap.put("brick", Color.web("#CB4154"));
        colorMap.put("brick red", Color.web("#CB4154"));
        colorMap.put("rust", Color.web("#B7410E"));
        colorMap.put("candy red", Color.web("#E40046"));
        colorMap.put("fire red", Color.web("#CE2029"));
        colorMap.put("torch red", Color.web("#CF1020"));
        colorMap.put("inferno", Color.web("#E25822"));
        colorMap.put("vermillion", Color.web("#E34234"));
        colorMap.put("coral", Color.web("#FF6F61"));
        colorMap.put("salmon", Color.web("#FA8072"));
        colorMap.put("rose", Color.web("#E8ADAA"));

        // ── Blues ───────────────────────────────────────────────────
        colorMap.put("blue", Color.web("#0055BF"));
        colorMap.put("dark blue", Color.web("#00008B"));
        colorMap.put("light blue", Color.web("#6CA0DC"));
        colorMap.put("navy", Color.web("#000080"));
        colorMap.put("navy blue", Color.web("#000080"));
        colorMap.put("royal blue", Color.web("#4169E1"));
        colorMap.put("cobalt", Color.web("#0047AB"));
        colorMap.put("cobalt blue", Color.web("#0047AB"));
        colorMap.put("azure", Color.web("#007FFF"));
        colorMap.put("sky blue", Color.web("#87CEEB"));
        colorMap.put("baby blue", Color.web("#89CFF0"));
        colorMap.put("sapphire", Color.web("#0F52BA"));
        colorMap.put("electric blue", Color.web("#0892D0"));
        colorMap.put("steel blue", Color.web("#4682B4"));
        colorMap.put("powder blue", Color.web("#B0D4E8"));
        colorMap.put("ice blue", Color.web("#99C5CC"));
        colorMap.put("indigo", Color.web("#3F00FF"));
        colorMap.put("denim", Color.web("#1560BD"));
        colorMap.put("cerulean", Color.web("#007BA7"));
        colorMap.put("voodoo blue", Color.web("#0077C0"));
        colorMap.put("grabber blue", Color.web("#3B9ED8"));
        colorMap.put("velocity blue", Color.web("#1B6EAD"));
        colorMap.put("rapid blue", Color.web("#49A6D4"));
        colorMap.put("kona blue", Color.web("#003366"));

        // ── Greens ──────────────────────────────────────────────────
        colorMap.put("green", Color.web("#228B22"));
        colorMap.put("dark green", Color.web("#006400"));
        colorMap.put("light green", Color.web("#90EE90"));
        colorMap.put("lime", Color.web("#32CD32"));
        colorMap.put("lime green", Color.web("#32CD32"));
        colorMap.put("forest", Color.web("#228B22"));
        colorMap.put("forest green", Color.web("#228B22"));
        colorMap.put("olive", Color.web("#808000"));
        colorMap.put("olive green", Color.web("#556B2F"));
        colorMap.put("army green", Color.web("#4B5320"));
        colorMap.put("hunter green", Color.web("#355E3B"));
        colorMap.put("emerald", Color.web("#50C878"));
        colorMap.put("jade", Color.web("#00A86B"));
        colorMap.put("sage", Color.web("#B2AC88"));
        colorMap.put("sage green", Color.web("#B2AC88"));
        colorMap.put("mint", Color.web("#98FF98"));
        colorMap.put("mint green", Color.web("#98FF98"));
        colorMap.put("teal", Color.web("#008080"));
        colorMap.put("turquoise", Color.web("#40E0D0"));
        colorMap.put("seafoam", Color.web("#93E9BE"));
        colorMap.put("british racing green", Color.web("#004225"));
        colorMap.put("racing green", Color.web("#004225"));
        colorMap.put("neon green", Color.web("#39FF14"));
        colorMap.put("cactus", Color.web("#5B6F55"));
        // A bare "army" key lets input such as "army drab" still resolve by substring, while "army
        // green" stays the longer match when present.
        colorMap.put("army", Color.web("#4B5320"));
        colorMap.put("avocado", Color.web("#568203"));
        colorMap.put("cypress", Color.web("#404D3F"));

        // ── Yellows ─────────────────────────────────────────────────
        colorMap.put("yellow", Color.web("#FFD700"));
        colorMap.put("bright yellow", Color.web("#FFEF00"));
        colorMap.put("lemon", Color.web("#FFF44F"));
        colorMap.put("mustard", Color.web("#E1AD01"));
        colorMap.put("gold", Color.web("#FFD700"));
        colorMap.put("golden", Color.web("#DAA520"));
        colorMap.put("amber", Color.web("#FFBF00"));
        colorMap.put("canary", Color.web("#FFEF00"));
        colorMap.put("banana", Color.web("#FFE135"));
        colorMap.put("sunflower", Color.web("#FFDA03"));
        colorMap.put("velocity yellow", Color.web("#EADF38"));
        colorMap.put("racing yellow", Color.web("#FFD300"));
        colorMap.put("zinc yellow", Color.web("#F5E946"));
        colorMap.put("triple yellow", Color.web("#FFD300"));

        // ── Oranges ─────────────────────────────────────────────────
        colorMap.put("orange", Color.web("#FF6600"));
        colorMap.put("dark orange", Color.web("#CC5500"));
        colorMap.put("bright orange", Color.web("#FF6103"));
        colorMap.put("burnt orange", Color.web("#CC5500"));
        colorMap.put("tangerine", Color.web("#FF9966"));
        colorMap.put("peach", Color.web("#FFCBA4"));
        colorMap.put("apricot", Color.web("#FBCEB1"));
        colorMap.put("copper", Color.web("#B87333"));
        colorMap.put("bronze", Color.web("#CD7F32"));
        colorMap.put("terra cotta", Color.web("#E2725B"));
        // Spelled with and without the space, so either form matches exactly.
        colorMap.put("terracotta", Color.web("#E2725B"));
        colorMap.put("pumpkin", Color.web("#FF7518"));
        colorMap.put("competition orange", Color.web("#FF5F15"));
        colorMap.put("fury orange", Color.web("#FC6719"));
        colorMap.put("twister orange", Color.web("#EB5C28"));

        // ── Purples ─────────────────────────────────────────────────
        colorMap.put("purple", Color.web("#800080"));
        colorMap.put("dark purple", Color.web("#4B0082"));
        colorMap.put("light purple", Color.web("#B19CD9"));
        colorMap.put("violet", Color.web("#7F00FF"));
        colorMap.put("plum", Color.web("#8E4585"));
        colorMap.put("lavender", Color.web("#B57EDC"));
        colorMap.put("magenta", Color.web("#FF00FF"));
        colorMap.put("fuchsia", Color.web("#FF00FF"));
        colorMap.put("mauve", Color.web("#E0B0FF"));
        colorMap.put("lilac", Color.web("#C8A2C8"));
        colorMap.put("amethyst", Color.web("#9966CC"));
        colorMap.put("grape", Color.web("#6F2DA8"));
        colorMap.put("eggplant", Color.web("#614051"));
        colorMap.put("plum crazy", Color.web("#A020F0"));

        // ── Pinks ───────────────────────────────────────────────────
        colorMap.put("pink", Color.web("#FF69B4"));
        colorMap.put("hot pink", Color.web("#FF69B4"));
        colorMap.put("light pink", Color.web("#FFB6C1"));
        colorMap.put("magenta pink", Color.web("#FF0090"));
        colorMap.put("blush", Color.web("#DE5D83"));
        colorMap.put("raspberry", Color.web("#E30B5C"));
        colorMap.put("bubblegum", Color.web("#FFC1CC"));

        // ── Browns / Tans ───────────────────────────────────────────
        colorMap.put("brown", Color.web("#8B4513"));
        colorMap.put("dark brown", Color.web("#5C3317"));
        colorMap.put("light brown", Color.web("#A0785A"));
        colorMap.put("tan", Color.web("#D2B48C"));
        colorMap.put("beige", Color.web("#C8B88A"));
        colorMap.put("khaki", Color.web("#BDB76B"));
        colorMap.put("sand", Color.web("#C2B280"));
        colorMap.put("sandy", Color.web("#C2B280"));
        colorMap.put("champagne", Color.web("#F7E7CE"));
        colorMap.put("mocha", Color.web("#967117"));
        colorMap.put("coffee", Color.web("#6F4E37"));
        colorMap.put("chocolate", Color.web("#7B3F00"));
        colorMap.put("espresso", Color.web("#3C1414"));
        colorMap.put("caramel", Color.web("#FFD59A"));
        colorMap.put("sienna", Color.web("#A0522D"));
        colorMap.put("chestnut", Color.web("#954535"));
        colorMap.put("mahogany", Color.web("#C04000"));
        colorMap.put("walnut", Color.web("#5C4033"));
        colorMap.put("cinnamon", Color.web("#D2691E"));
        colorMap.put("taupe", Color.web("#8B8589"));
        colorMap.put("dune", Color.web("#C3A96B"));
        colorMap.put("desert", Color.web("#C19A6B"));
        colorMap.put("quicksand", Color.web("#C4A777"));
        colorMap.put("saddle", Color.web("#8B4513"));

        return colorMap;
    }

    /**
     * Parses a vehicle color name or hex string to a JavaFX Color.
     *
     * <ol>
     *   <li>Case-insensitive exact match in the color map (after trimming)</li>
     *   <li>If the string starts with '#', parse as hex via Color.web(); null if invalid</li>
     *   <li>Otherwise try Color.web() as a CSS/web color</li>
     *   <li>Substring fuzzy match: checks if any color name is contained in the input,
     *       preferring the longest match. Returns null for no match.</li>
     * </ol>
     *
     * @param colorString the color name or hex code (e.g., "White", "#FF0000")
     * @return a JavaFX Color, or null if no match found
     */
    @Nullable
    public static Color parse(String colorString) {
        // Null, empty and whitespace-only input all return null here, before trim or toLowerCase
        // is called.
        if (colorString == null || colorString.isBlank()) return null;

        // All table keys are lowercase, so lowercasing here makes the exact and substring steps
        // case-insensitive. For example, "  Pearl White " becomes "pearl white" and hits its table
        // entry directly.
        String input = colorString.trim().toLowerCase();

        // 1. Exact match in color name table
        Map<String, Color> map = getColorMap();
        // Table names take priority over the web parser. A name present in both, such as "red" or
        // "gold", resolves to the table's value, not the CSS one.
        Color exact = map.get(input);
        if (exact != null) return exact;

        // 2. Hex code: starts with '#'
        if (input.startsWith("#")) {
            // Inputs starting with '#' are decided here alone. A readable hex string yields its
            // color, and anything else yields null without reaching the substring search, so
            // "#zzz" returns null.
            try {
                // Color.web accepts #RGB and #RRGGBB forms, plus forms carrying alpha, and throws
                // IllegalArgumentException for anything it cannot read.
                return Color.web(input);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        // 3. Try Color.web() as a CSS/web color fallback
        try {
            // Catches other forms the JavaFX web parser accepts, such as CSS color names missing
            // from the table or rgb(...) notation. A parse failure falls through to the substring
            // search instead of returning.
            return Color.web(input);
        } catch (IllegalArgumentException e) {
            // Not a standard CSS color name, continue to fuzzy match
        }

        // 4. Substring fuzzy match — find longest color name contained in input
        Color bestMatch = null;
        // Starts at zero so that any key found in the input beats it. Only a strictly longer key
        // replaces the current best.
        int bestLength = 0;
        // Scans every entry in the table. This runs only after both the exact lookup and the web
        // parser have failed.
        for (Map.Entry<String, Color> entry : map.entrySet()) {
            String colorName = entry.getKey();
            // Matches are plain substrings, not whole words. For "dark grey metallic", both "grey"
            // (4) and "dark grey" (9) are contained, and "dark grey" wins. Contained keys of equal
            // length tie, and the one met first in HashMap iteration order, which is unspecified,
            // is kept.
            if (input.contains(colorName) && colorName.length() > bestLength) {
                bestMatch = entry.getValue();
                bestLength = colorName.length();
            }
        }
        // Null when no table key occurs anywhere in the input.
        return bestMatch;
    }
}
