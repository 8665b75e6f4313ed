/*
 * Holds four fixed version strings as compile-time constants shared across the module.
 */
package com.kwai.allin.ad;

public class Constant {
    public static final String VERSION = "2.3.0";
    public static final String VERSION_KWAI = "2.2.10";
    public static final String VERSION_BT = "2.7.5.4";
    public static final String VERSION_GDT = "4.110.980";
}
