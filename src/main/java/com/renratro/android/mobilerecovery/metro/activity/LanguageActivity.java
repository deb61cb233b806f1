/*
 * Gives the base language activity its layout; getLayout is the only override here.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import com.renratro.android.bangles.common.activity.BaseLanguageActivity;
import com.renratro.android.mobilebackup.metro.R;

public class LanguageActivity extends BaseLanguageActivity
{
    @Override
    protected int getLayout()
    {
        return R.layout.layout_language;
    }
}
