/*
 * Holds one precompiled pattern per input kind, with a static check for each that returns false
 * for null and otherwise requires the whole string to match.
 */
package com.talnedex.www.ncee.util;

import java.util.regex.Pattern;

/**
 * Format checks for what the user types in. Null never passes.
 */
public class Checked {
    // 手机号：11位，以1开头
    private static final Pattern TEL = Pattern.compile("^1\\d{10}$");
    // 固定电话：可带区号，如010-12345678、0371-1234567
    private static final Pattern PHONE = Pattern.compile("^(0\\d{2,3}-?)?[1-9]\\d{6,7}$");
    // 高考考号：14位数字
    private static final Pattern CODE = Pattern.compile("^\\d{14}$");
    // 身份证号：18位，出生日期在第7至14位，最后一位可为X
    private static final Pattern CARD = Pattern.compile(
            "^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])\\d{3}[\\dXx]$");
    // 全部是汉字
    private static final Pattern CHINESE = Pattern.compile("^[\\u4e00-\\u9fa5]+$");
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * A mobile number.
     */
    public static boolean checkTel(CharSequence tel) {
        // matches() tests the whole input, so a 12-digit number fails rather than matching on its
        // first 11 digits.
        return tel != null && TEL.matcher(tel).matches();
    }

    /**
     * A landline number.
     */
    public static boolean checkPhone(String phone) {
        // The area-code group is optional, so 12345678 passes as well as 010-12345678.
        return phone != null && PHONE.matcher(phone).matches();
    }

    /**
     * An exam number.
     */
    public static boolean checkCode(String code) {
        return code != null && CODE.matcher(code).matches();
    }

    /**
     * A resident identity card number.
     */
    public static boolean checkCard(String card) {
        return card != null && CARD.matcher(card).matches();
    }

    public static boolean checkChinese(String s) {
        // Only U+4E00 to U+9FA5 count, and the + makes an empty string fail.
        return s != null && CHINESE.matcher(s).matches();
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }
}
