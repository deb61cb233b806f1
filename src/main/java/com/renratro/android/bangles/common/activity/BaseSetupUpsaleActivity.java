/*
 * Keeps the features and insurance the user requested in static fields, so every subclass instance
 * shares one value and other code can read it through the static getters without an instance.
 */
package com.renratro.android.bangles.common.activity;

public abstract class BaseSetupUpsaleActivity extends BaseClientFlowActivity
{
    /** Holds the features the user has requested */
    protected static long mFeaturesRequested = 0;

    protected static boolean mInsuranceRequested = false;

    public static long getFeaturesRequested()
    {
        return mFeaturesRequested;
    }

    public static boolean getInsuranceRequested()
    {
        return mInsuranceRequested;
    }
}
