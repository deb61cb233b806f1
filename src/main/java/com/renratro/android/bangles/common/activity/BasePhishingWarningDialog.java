/*
 * Shows a phishing warning for a URL that was blocked, as a title-less activity that hosts an
 * inner, non-cancelable dialog. onCreate reads the blocked and last-good URLs from the launching
 * intent's extras and keeps the content resolver, then builds the dialog. The dialog takes its
 * layout, its view ids and three link strings from the abstract hooks. Every click starts a view
 * intent, dismisses the dialog and finishes the activity. Going back also clears the blocked URL
 * and about:blank from browser history, while ignoring the warning clears only about:blank.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BasePhishingWarningDialog extends Activity {

    private static final Logger s_logger = LoggerFactory.getLogger(BaseAirplaneModeProtectionActivity.class);

    public static final String BLOCKED_URL_LOAD = "blockedurlload";

    /**
     * Set from the "blockedurl" extra. Going back deletes it from browser history, and ignoring
     * the warning opens it again.
     */
    protected String mblockURL;
    /**
     * Read from the "lastgoodurl" extra so subclasses can use it.
     */
    protected String mlastgoodURL;
    /**
     * Captured in onCreate so the inner dialog's click handler can delete browser history entries.
     */
    private ContentResolver mResolver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResolver = getContentResolver();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The launching intent must carry an extras bundle, because getExtras() returns null when
        // there are none. A missing key gives a null URL.
        mblockURL = getIntent().getExtras().getString("blockedurl");
        mlastgoodURL = getIntent().getExtras().getString("lastgoodurl");

        // The inner dialog reads mblockURL and the hooks from the enclosing activity, so it is
        // built only after both URLs are set.
        AlertDialog mPhishingDialog = new AlertDialog(this);
        mPhishingDialog.show();
        // With cancel disabled, the back key cannot close the dialog, so the activity ends only
        // through one of the five click branches.
        mPhishingDialog.setCancelable(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The layout and every id below must name views in that layout. The constructor casts them and
     * attaches listeners, so a missing id causes a null dereference.
     */
    protected abstract int getLayout();

    protected abstract int getAdvisoryTextView();

    protected abstract int getIgnoreWarningButton();

    protected abstract int getGoBackButton();

    protected abstract int getLearnMoreTextView();

    protected abstract int getReportErrorTextView();

    /**
     * The three link strings are parsed as URIs and opened in a view intent when their text view
     * is clicked.
     */
    protected abstract String getAdvisoryWebLinkString();

    protected abstract String getLearnMoreWebLinkString();

    protected abstract String getReportErrorWebLinkString();


    public class AlertDialog extends Dialog implements android.view.View.OnClickListener {

        public AlertDialog(Context context) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The content view must be set before the findViewById calls below, or they find
            // nothing.
            setContentView(getLayout());

            mIgnoreWarning = (Button) findViewById(getIgnoreWarningButton());
            // One listener, this dialog, serves all five views, and onClick tells them apart by
            // reference.
            mIgnoreWarning.setOnClickListener(this);

            mGoBackButton = (Button) findViewById(getGoBackButton());
            mGoBackButton.setOnClickListener(this);

            mReportError = (TextView) findViewById(getReportErrorTextView());
            mReportError.setOnClickListener(this);

            mLearnMore = (TextView) findViewById(getLearnMoreTextView());
            mLearnMore.setOnClickListener(this);

            mAdvisory = (TextView) findViewById(getAdvisoryTextView());
            mAdvisory.setOnClickListener(this);

        }

        private Button mIgnoreWarning;
        private Button mGoBackButton;
        private TextView mReportError;
        private TextView mLearnMore;
        private TextView mAdvisory;

        /**
         * Method to manage button clicks.
         */
        public void onClick(View v) {
            if (v == mGoBackButton) {
                Intent intent = new Intent();
                // An explicit component targets the stock browser activity, and REORDER_TO_FRONT
                // brings an existing instance forward instead of starting a new one.
                android.content.ComponentName comp = new android.content.ComponentName("com.android.browser",
                        "com.android.browser.BrowserActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setComponent(comp);
                startActivity(intent);
                // History is cleared after the browser is started, so the blocked page and the
                // blank placeholder do not stay in its history.
                Browser.deleteFromHistory(mResolver, mblockURL);
                Browser.deleteFromHistory(mResolver, "about:blank");
                // The dialog is dismissed before finish so it does not outlive the activity
                // window.
                dismiss();
                finish();

            } else if (v == mIgnoreWarning) {
                // This is an implicit view intent, so the system chooses which app loads the
                // blocked URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(mblockURL);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                Browser.deleteFromHistory(mResolver, "about:blank");
                dismiss();
                finish();

            } else if (v == mReportError) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(getReportErrorWebLinkString());
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                dismiss();
                finish();

            } else if (v == mLearnMore) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(getLearnMoreWebLinkString());
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                dismiss();
                finish();

            } else if (v == mAdvisory) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(getAdvisoryWebLinkString());
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                dismiss();
                finish();
            }
        }
    }
}
