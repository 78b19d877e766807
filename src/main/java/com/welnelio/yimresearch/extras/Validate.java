/*
 * Static boolean checks for form input, covering presence, string length, phone format, list
 * membership, date order and numeric bounds; no state is kept between calls.
 */
package com.welnelio.yimresearch.extras;

import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Validate {
    public static boolean isValue(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isValue(Integer i) {
        return i != null;
    }

    /**
     * Throws NullPointerException on a null string; call isValue first to rule that out.
     */
    public static boolean isValidMaxLenght(String s, int max) {
        return s.length() <= max;
    }

    public static boolean isValidMinLenght(String s, int min) {
        return s.length() >= min;
    }

    public static boolean isValidPhoneNumber(String phone_numer) {
        // matches() must cover the whole input, so each branch is effectively anchored; 0812345678
        // passes as a leading 0 followed by nine digits 1-9.
        String regex = "^[01][1-9]{9,12}|(0){8}[0-9]{8,12}|(0)[0-9]{8,12}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(phone_numer);
        return m.matches();
    }

    public static boolean isMaxValueNotInStringArray(int max_value, String value, int min_value, String[] list) {
        // The list is only searched when max_value is not above min_value; otherwise the check
        // passes outright.
        if (max_value > min_value) {
            return true;
        }
        return !Arrays.asList(list).contains(value);
    }

    public static boolean isMinValueNotInStringArray(int min_value, String value, int max_value, String[] list) {
        if (min_value < max_value) {
            return true;
        }
        return !Arrays.asList(list).contains(value);
    }

    public static boolean compareDate(Date dateBigger, Date dateSmaller) {
        // Equal dates count as valid, since before() is false for them.
        return !dateBigger.before(dateSmaller);
    }

    public static boolean compareMinAge(Date minDate, Date dateCheck, int minAge) {
        return Utils.getYearBetweenDate(minDate, dateCheck) >= minAge;
    }

    public static boolean isValidBirthday(Date dateCheck) {
        return !dateCheck.after(new Date());
    }

    public static boolean isValidMax(int value_check, int max_value) {
        return value_check <= max_value;
    }


    public static boolean isValidMin(int value_check, int min_value) {
        return value_check >= min_value;
    }

}
