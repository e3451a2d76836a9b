/*
 * Orders BuildConfig.SDK_VERSION against a given dotted version, so callers can gate behaviour on
 * this SDK being newer, or at least as new.
 */
package com.beltador.compat;

import com.beltador.gamelib.BuildConfig;

/**
 * Compares this SDK's version with a dotted version, part by part as numbers ("1.10" &gt; "1.9");
 * a missing part counts as 0.
 */
public final class SdkVersion {

    private SdkVersion() {
    }

    public static boolean gt(String ver) {
        return compare(BuildConfig.SDK_VERSION, ver) > 0;
    }

    public static boolean ge(String ver) {
        return compare(BuildConfig.SDK_VERSION, ver) >= 0;
    }

    static int compare(String a, String b) {
        // The split takes a regex, hence the escaped dot. Trailing empty parts are dropped, so
        // "1." counts as [1].
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // A part that is not numeric, including an empty one, throws NumberFormatException.
            // Example: comparing "1.9.4" with "1.10" finds 1 equal to 1, then 9 below 10, and
            // returns a negative value.
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
