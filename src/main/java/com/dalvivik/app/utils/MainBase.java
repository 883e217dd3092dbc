/*
 * Holds shared string constants, namely a base URL, two series names, three numeric strings and an
 * admin phone number, for classes that use this interface.
 */
package com.dalvivik.app.utils;

public interface MainBase {
    public static final String suBase = "http://apps.vendor.example";

    public static final String AIAPGETSeries = "AIAPGETSeries";
    public static final String MasterTests = "MasterTests";
    public static final String AIAPGETSeriesNo = "7";
    public static final String MasterTestsNo = "4";
    public static final String Batch2019= "8";
    public static final String adminMobile = "+910000000000";
}
