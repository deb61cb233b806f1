/*
 * Auto-backup settings screen that shows only a frequency spinner with three entries: never,
 * weekly and monthly. Every day-of-month, day-of-week and time-of-day spinner and text view is
 * returned as null. saveWeeklySync and saveMonthlySync therefore pick the day and the time at
 * random and store them in ApplicationPreferences. The base class gets the save and cancel
 * buttons, the alarm receiver and the sync service class from here.
 */
package com.renratro.android.mobilerecovery.metro.activity;

import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.activity.BaseAutosyncDetailsActivity;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncDayOfMonth;
import com.renratro.android.common.AutoSyncDayOfWeek;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.common.AutoSyncTimeOfDay;
import com.renratro.android.mobilebackup.metro.R;
import com.renratro.android.mobilerecovery.metro.service.PropertyExchangeSyncService;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;

import java.util.Random;

public class AutosyncDetailsActivity extends BaseAutosyncDetailsActivity {
    /**
     * Exclusive bound for the day of month. nextInt(28) + 1 gives 1 to 28, so every day chosen
     * exists in every month, February included.
     */
    private final int RANDOM_DAYOFMONTH = 28;
    /**
     * nextInt(7) gives day-of-week spinner indexes 0 to 6.
     */
    private final int RANDOM_DAYOFWEEK = 7;
    /**
     * nextInt(6) + 2 gives time-of-day spinner indexes 2 to 7, so indexes 0 and 1 are never
     * chosen.
     */
    private final int RANDOM_SYNCTIME = 6;

    @Override
    protected int getLayout() {
        return R.layout.layout_autobackup;
    }

    @Override
    protected Spinner getAutoSyncDayOfMonthSpinner() {
        return null;
    }

    @Override
    protected Spinner getAutoSyncDayOfWeekSpinner() {
        return null;
    }

    @Override
    protected Spinner getAutoSyncFequencySpinner() {
        return (Spinner) findViewById(R.id.autobackup_freq_spinner);
    }

    @Override
    protected Spinner getAutoSyncTimeOfDaySpinner() {
        return null;
    }

    @Override
    protected Button getAutoSyncSaveButton() {
        return (Button) findViewById(R.id.autobackup_save);
    }

    @Override
    protected Class<?> getAlarmReceiverClass() {
        return AlarmReceiver.class;
    }

    @Override
    protected TextView getDayOfMonthTextView() {
        return null;
    }

    @Override
    protected TextView getDayOfWeekTextView() {
        return null;
    }

    @Override
    protected TextView getTimeOfDayTextView() {
        return null;
    }

    @Override
    protected Button getAutoSyncCancelButton() {
        return (Button) findViewById(R.id.autobackup_cancel);
    }

    @Override
    protected AutoSyncFrequency getFrequencyBySpinnerIndex(int index) {
        AutoSyncFrequency retVal;
        // Must stay the exact inverse of getSpinnerIndexByFrequency: index 2 gives MONTHLY, and
        // MONTHLY gives 2.
        switch (index) {
        case 0:
            retVal = AutoSyncFrequency.NEVER;
            break;
        case 1:
            retVal = AutoSyncFrequency.WEEKLY;
            break;
        case 2:
            retVal = AutoSyncFrequency.MONTHLY;
            break;
        default:
            // Any index outside 0 to 2 throws rather than falling back to a default.
            throw new RuntimeException("Invalid frequency index!: " + index);
        }

        return retVal;
    }

    @Override
    protected int getSpinnerIndexByFrequency(AutoSyncFrequency frequency) {
        int retVal;

        // A null frequency makes this switch throw NullPointerException before any case is
        // checked.
        switch (frequency) {
        case NEVER:
            retVal = 0;
            break;
        case WEEKLY:
            retVal = 1;
            break;
        case MONTHLY:
            retVal = 2;
            break;
        default:
            throw new RuntimeException("Invalid frequency index!: " + frequency);
        }

        return retVal;
    }

    @Override
    protected String getSettingsSavedString() {
        return getString(R.string.auto_sync_settings_saved);
    }

    @Override
    protected Class<?> getPropertyExchangeSyncService() {
        return PropertyExchangeSyncService.class;
    }

    @Override
    protected void saveMonthlySync(ApplicationPreferences appPreferences) {
        Random random = new Random();
        // For example, nextInt(28) returning 13 stores day 14.
        AutoSyncDayOfMonth f_autoDayofMonth = AutoSyncDayOfMonth.getByNumericalDayOfMonth(random.nextInt(RANDOM_DAYOFMONTH) + 1);
        appPreferences.setAutosyncDayOfMonth(f_autoDayofMonth);

        // For example, nextInt(6) returning 0 gives index 2, and returning 5 gives index 7.
        AutoSyncTimeOfDay f_autoSyncTime = AutoSyncTimeOfDay.getBySpinnerIndex(random.nextInt(RANDOM_SYNCTIME) + 2);
        appPreferences.setAutosyncTimeOfDay(f_autoSyncTime);
    }

    @Override
    protected void saveWeeklySync(ApplicationPreferences appPreferences) {
        Random random = new Random();
        // No offset is added here, because day-of-week indexes start at 0.
        AutoSyncDayOfWeek f_autoDayofWeek = AutoSyncDayOfWeek.getBySpinnerIndex(random.nextInt(RANDOM_DAYOFWEEK));
        appPreferences.setAutosyncDayOfWeek(f_autoDayofWeek);

        // Uses the same 2-to-7 time window as the monthly case.
        AutoSyncTimeOfDay f_autoSyncTime = AutoSyncTimeOfDay.getBySpinnerIndex(random.nextInt(RANDOM_SYNCTIME) + 2);
        appPreferences.setAutosyncTimeOfDay(f_autoSyncTime);
    }
}
