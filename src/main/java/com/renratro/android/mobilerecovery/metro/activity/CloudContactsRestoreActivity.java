/*
 * Adapts BaseCloudContactsRestoreActivity to this app. It supplies the restore layout, the
 * instruction text view, the string resource for the instruction, and a button whose target is
 * MainMenuActivity. getRestoreInstruction returns a string resource id rather than resolved text.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseCloudContactsRestoreActivity;
import com.renratro.android.mobilebackup.metro.R;

public class CloudContactsRestoreActivity extends BaseCloudContactsRestoreActivity {

    @Override
    protected int getLayout() {
        return R.layout.layout_cloud_contacts_restore;
    }

    @Override
    protected Button getMainMenuButton() {
        return (Button) findViewById(R.id.cloud_contact_restore_button);
    }

    @Override
    protected Class<?> getMainMenuActivity() {
        return MainMenuActivity.class;
    }

    @Override
    protected int getRestoreInstruction() {
        return R.string.cloud_contact_restore_instruction;
    }

    @Override
    protected TextView getRestoreInstructionTextView() {
        return (TextView) findViewById(R.id.cloud_contact_restore_instruction);
    }

}
