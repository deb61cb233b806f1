/*
 * Gates the client flow on agreement to the terms. Both customizeUI and every new intent call
 * showTermsBaseOnSubLevel, an empty hook that subclasses override to choose which terms to show.
 * formValidated delegates to checkForAgreement, which scans the subclass's checkboxes. It fails at
 * the first visible unchecked box and shows a toast. Hidden boxes are skipped, and an empty array
 * passes.
 */
package com.renratro.android.bangles.common.activity;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.renratro.android.widget.Toaster;

public abstract class BasePriceAndTermsActivity extends BaseClientFlowActivity {

    private static final String TAG = BasePriceAndTermsActivity.class.getSimpleName();

    @Override
    public void onNewIntent(Intent intent) {
        showTermsBaseOnSubLevel();
    }

    @Override
    protected void customizeUI() {
        showTermsBaseOnSubLevel();
    }

    /**
     * Override to show terms based on subscription level.
     */
    protected void showTermsBaseOnSubLevel() {
    }

    protected boolean checkForAgreement() {
        boolean termsAgreed = true;
        CheckBox[] checkBoxes = getCheckBoxes();
        int len = checkBoxes.length;
        for (int i = 0; i < len; i++) {
            CheckBox cb = checkBoxes[i];
            // Only visible boxes count, so terms hidden for the current subscription level never
            // block progress.
            if (cb.getVisibility() == View.VISIBLE) {
                if (!cb.isChecked()) {
                    termsAgreed = false;
                    showCheckBoxWarning();
                    // The loop stops at the first failure, so the warning toast appears once per
                    // check.
                    break;
                }
            }
        }
        return termsAgreed;
    }

    protected void showCheckBoxWarning() {
        Toaster.showToast(getApplicationContext(), "You must agree to all terms before proceeding!");
    }

    /**
     * Method must be overriden.
     *
     * @return CheckBox[]
     */
    protected abstract CheckBox[] getCheckBoxes();

    @Override
    protected boolean formValidated() {
        return checkForAgreement();
    }

}
