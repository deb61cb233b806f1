/*
 * About screen on BaseAboutActivity. It supplies the layout, the version view and its text, and
 * returns no back button. It also wires a button that opens the product demo page in a browser
 * through an ACTION_VIEW intent.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseAboutActivity;
import com.renratro.android.mobilebackup.metro.R;

public class AboutActivity extends BaseAboutActivity {
    private Button btnViewProductDemo;

    /**
     * Dispatches on the clicked view's id. Only the demo button is handled, and any other id does
     * nothing.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_about_view_product_demo:
                    String url = getString(R.string.url_metroguard_view_product_demo);

                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(browse);
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lookup runs after super.onCreate. The button must be in the shown layout, or the
        // cast gives null and setOnClickListener throws.
        btnViewProductDemo = (Button) findViewById(R.id.button_about_view_product_demo);
        btnViewProductDemo.setOnClickListener(btnClickListener);
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_about;
    }

    @Override
    protected String getVersionText(Object... args) {
        // Appends the first argument after the about_version string with one space; for example,
        // args[0] of "1.4" gives "<about_version> 1.4". Calling with no argument throws
        // ArrayIndexOutOfBoundsException.
        return getString(R.string.about_version) + " " + args[0];
    }

    @Override
    protected TextView getVersionTextView() {
        return (TextView) findViewById(R.id.textview_about_version);
    }

    @Override
    protected Button getBackButton() {
        // don't need a back button
        return null;
    }
}
