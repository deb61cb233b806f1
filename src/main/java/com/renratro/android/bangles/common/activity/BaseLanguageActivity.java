/*
 * Base for a title-less screen whose content comes only from the subclass's getLayout. The window
 * feature is requested before setContentView, because Android requires features to be requested
 * before content is set.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseLanguageActivity extends Activity {
    private static final Logger s_logger = LoggerFactory.getLogger(BaseLanguageActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayout());
    }

    protected abstract int getLayout();
}
