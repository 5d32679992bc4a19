package com.calnovo.customer.utils;

public final class WordUtils {

    private WordUtils() {
    }

    /**
     * Upper-cases the first letter of every space-separated word and leaves the rest as it is, e.g.
     * "filling fast" gives "Filling Fast". Null gives null.
     */
    public static String capitalize(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            result.append(wordStart ? Character.toTitleCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return result.toString();
    }
}
