/*
 * Application class built on MultiDexApplication that holds one app-wide static flag, true by
 * default; the setter is static, but the getter needs an instance.
 */
package com.dalvivik.app;

import androidx.multidex.MultiDexApplication;

public class AyurApp extends MultiDexApplication {

    public static boolean activeTestAfterFewMinutes = true;

    public static void setActiveTestAfterFewMinutes(boolean activeTestAfterFewMinutes) {
        AyurApp.activeTestAfterFewMinutes = activeTestAfterFewMinutes;
    }
    public boolean isActiveTestAfterFewMinutes() {
        return activeTestAfterFewMinutes;
    }


}
