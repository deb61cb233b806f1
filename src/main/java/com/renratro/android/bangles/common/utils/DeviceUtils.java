/*
 * Returns true when Build.MODEL is exactly "google_sdk" or "sdk".
 */
package com.renratro.android.bangles.common.utils;

import android.os.Build;

public class DeviceUtils
{
    private static final String GOOGLE_SDK= "google_sdk";
    private static final String SDK= "sdk";
    
    public static boolean isSimulator(){
        return GOOGLE_SDK.equals( Build.MODEL) || SDK.equals( Build.MODEL);
    }
}
