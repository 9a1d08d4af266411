package com.zenbevel.psdk.infrastructure;

public class StringUtils {
    /**
     * A null string, an empty one and one of only white space are all blank.
     */
    public static boolean isBlank(String s) {
        // trim strips only characters up to U+0020, so other Unicode spaces count as content.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
