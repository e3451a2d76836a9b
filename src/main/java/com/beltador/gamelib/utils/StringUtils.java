/*
 * Checks player input with regular expressions: phone numbers, emails, and identity numbers. For
 * identity numbers the last character is also checked against a weighted checksum.
 */
package com.beltador.gamelib.utils;

import java.util.regex.Pattern;

/**
 * Checks of what a player types.
 */
public final class StringUtils {
    /**
     * "13812345678" matches; "12812345678" fails on its second digit.
     */
    private static final Pattern CHINA_PHONE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern ID_NUMBER = Pattern.compile("^\\d{17}[\\dXx]$");
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK_CODES = "10X98765432";

    private StringUtils() {
    }

    /**
     * A mainland mobile number: 11 digits starting 13-19.
     */
    public static boolean isChinaPhoneLegal(String str) {
        return str != null && CHINA_PHONE.matcher(str).matches();
    }

    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str).matches();
    }

    /**
     * An 18-character resident identity number whose last character is the GB 11643 check code.
     */
    public static boolean isIDNumber(String str) {
        if (str == null || !ID_NUMBER.matcher(str).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // Adds each of the first 17 digits times its weight; the regex has already proved they
            // are digits.
            sum += (str.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        // sum % 11 indexes the check characters, so a remainder of 2 picks 'X'. A lowercase x is
        // accepted as X.
        return Character.toUpperCase(str.charAt(17)) == ID_CHECK_CODES.charAt(sum % 11);
    }
}
