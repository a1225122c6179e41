package mobi.zallefen.utils;

public class PAStringUtils {

    public static boolean isEmptyString(String string) {
        return string == null || string.trim().length() == 0;
    }

    /**
     * How alike two texts are, from 0 (nothing alike, or a text missing) to 1 (the same, ignoring case):
     * one less the edit distance over the longer length.
     */
    public static double similarity(String first, String second) {
        if (first == null || second == null) {
            return 0;
        }
        String a = first.toLowerCase();
        String b = second.toLowerCase();
        int longer = Math.max(a.length(), b.length());
        if (longer == 0) {
            return 1;
        }

        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int substitution = previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                current[j] = Math.min(substitution, Math.min(previous[j], current[j - 1]) + 1);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return 1.0 - (double) previous[b.length()] / longer;
    }
}
