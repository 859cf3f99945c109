/*
 * Process-wide static settings: the server base URLs, colour hex strings, and the device's
 * credentials, token, notification values and language, all starting null. FAQ and ForgotActivity
 * read these values here without assigning any of them.
 */
package com.norsalor.mykapos;

public class GlobalVar {
    // ******************************************************************************************
    public static String URL = "https://services.example/mobile/Services/";
    public static String URL_Files = "https://services.example/mobile/Services/uploads/";
    public static String blueColor = "#0059B2";
    public static String redColor = "#FF3A31";
    public static String greyColor = "#E6E6E6";
    public static String HredColor = "#c0392b";
    public static String HgreenColor = "#2ecc71";
    public static String HyellowColor = "#f1c40f";
// ******************************************************************************************
    public static String deviceID = null;
    public static String deviceUsername = null;
    public static String devicePassword = null;
    /**
     * Appended to column prefixes such as "faq_question_", so it has to match a stored language
     * suffix, "en" or "el".
     */
    public static String deviceLang = null;
    public static String deviceTokenString = null;
    public static String deviceNotification = null;
    public static String deviceNotificationTokenString = null;
// ******************************************************************************************
}
