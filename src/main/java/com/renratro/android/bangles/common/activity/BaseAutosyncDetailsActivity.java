/*
 * Lets the user pick how often automatic sync runs and, depending on that frequency, a day of
 * week, a day of month and a time of day, then stores the choice and schedules the alarm. A
 * subclass supplies the layout, the views and the two-way mapping between frequency spinner
 * positions and AutoSyncFrequency values. The day and time spinners, their labels and the cancel
 * button may be null; onCreate and the frequency listener skip any that are. onCreate loads the
 * stored values into the spinners and attaches a listener that shows only the inputs the chosen
 * frequency needs. onClick on the save button writes the selection back to ApplicationPreferences,
 * passes the stored values to AutoSyncUtils.setAlarm, optionally starts a sync service, and closes
 * the screen.
 */
package com.renratro.android.bangles.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.renratro.android.bangles.common.service.BasePropertyExchangeSyncService;
import com.renratro.android.bangles.common.utils.AutoSyncUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.common.AutoSyncDayOfMonth;
import com.renratro.android.common.AutoSyncDayOfWeek;
import com.renratro.android.common.AutoSyncFrequency;
import com.renratro.android.common.AutoSyncTimeOfDay;
import com.renratro.android.widget.Toaster;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseAutosyncDetailsActivity extends Activity implements View.OnClickListener {
  private static final Logger s_logger = LoggerFactory.getLogger(BaseAutosyncDetailsActivity.class);
  protected abstract int getLayout();
  protected abstract Spinner getAutoSyncFequencySpinner();
  protected abstract Spinner	getAutoSyncDayOfWeekSpinner();
  protected abstract Spinner getAutoSyncDayOfMonthSpinner();
  protected abstract Spinner getAutoSyncTimeOfDaySpinner();
  protected abstract Button getAutoSyncSaveButton();
  protected abstract Button getAutoSyncCancelButton();
  /**
   * getSpinnerIndexByFrequency and getFrequencyBySpinnerIndex must be inverses: onCreate uses the
   * first to restore the spinner, while the listener and onClick use the second to read it back,
   * so a mismatch reopens the screen with a different frequency than was saved.
   */
  protected abstract int getSpinnerIndexByFrequency(AutoSyncFrequency autoSyncFrequency);
  /**
   * The result is switched on in both the listener and onClick, so it must be non-null, or the
   * switch throws NullPointerException.
   */
  protected abstract AutoSyncFrequency getFrequencyBySpinnerIndex(int spinnerIndex);
  protected abstract Class<?> getAlarmReceiverClass();
  /**
   * Returning null skips starting a sync service after saving.
   */
  protected abstract Class<?> getPropertyExchangeSyncService();
  protected abstract TextView getDayOfWeekTextView();
  protected abstract TextView getDayOfMonthTextView();
  protected abstract TextView getTimeOfDayTextView();
  /**
   * Returning null skips the confirmation toast.
   */
  protected abstract String getSettingsSavedString();
  /**
   * Cached in onCreate so the listener and the save methods read the same spinner instances.
   */
  private Spinner f_autoSyncFrequencySpinner;
  private Spinner f_autoSyncDayOfWeekSpinner;
  private Spinner f_autoSyncDayOfMonthSpinner;
  private Spinner f_autoSyncTimeOfDaySpinner;
  
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(getLayout());
    //set the state of the sublevel days and times
    ApplicationPreferences appPreferences = new ApplicationPreferences(this);
    
    // All four values are read even if the stored frequency uses only some of them, so every
    // spinner reopens on its last stored selection.
    AutoSyncFrequency autoSyncFrequency = appPreferences.getAutosyncFrequency();
    AutoSyncDayOfMonth autoSyncDayOfMonth = appPreferences.getAutosyncDayOfMonth();
    AutoSyncDayOfWeek autoSyncDayOfWeek = appPreferences.getAutosyncDayOfWeek();
    AutoSyncTimeOfDay autoSyncTimeOfDay = appPreferences.getAutosyncTimeOfDay();
    
    f_autoSyncFrequencySpinner = getAutoSyncFequencySpinner();
    f_autoSyncDayOfWeekSpinner = getAutoSyncDayOfWeekSpinner();
    f_autoSyncDayOfMonthSpinner = getAutoSyncDayOfMonthSpinner();
    f_autoSyncTimeOfDaySpinner = getAutoSyncTimeOfDaySpinner();
    
    Button autoSyncSaveButton = getAutoSyncSaveButton();
    Button autoSyncCancelButton = getAutoSyncCancelButton();
    
    f_autoSyncFrequencySpinner.setSelection(getSpinnerIndexByFrequency(autoSyncFrequency));
    if (f_autoSyncDayOfWeekSpinner != null) {
      // The enum's spinnerIndex is used directly as the position, so the spinner's item order must
      // match the enum's indexes.
      f_autoSyncDayOfWeekSpinner.setSelection(autoSyncDayOfWeek.spinnerIndex);
    }
    if (f_autoSyncDayOfMonthSpinner != null) {
      f_autoSyncDayOfMonthSpinner.setSelection(autoSyncDayOfMonth.spinnerIndex);
    }
    if (f_autoSyncTimeOfDaySpinner != null) {
      f_autoSyncTimeOfDaySpinner.setSelection(autoSyncTimeOfDay.spinnerIndex);
    }
    
    autoSyncSaveButton.setOnClickListener(this);
    if (autoSyncCancelButton != null) {
      autoSyncCancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          finish();
        }
      });
    }
    
    // Visibility per frequency: DAILY shows only time of day; WEEKLY and FORTNIGHTLY show day of
    // week and time; MONTHLY shows day of month and time; NEVER hides all three. Each label
    // follows its spinner.
    f_autoSyncFrequencySpinner.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TextView dayOfWeekTextView = getDayOfWeekTextView();
            TextView dayOfMonthTextView = getDayOfMonthTextView();
            TextView timeOfDayTextView = getTimeOfDayTextView();

            AutoSyncFrequency autoSyncFrequency = getFrequencyBySpinnerIndex(position);
            
            switch (autoSyncFrequency) {
              case DAILY:
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner.setVisibility(View.GONE);
                }
                if (dayOfWeekTextView != null) {
                  dayOfWeekTextView.setVisibility(View.GONE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner.setVisibility(View.GONE);
                }
                if (dayOfMonthTextView != null) {
                  dayOfMonthTextView.setVisibility(View.GONE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner.setVisibility(View.VISIBLE);
                }
                if (timeOfDayTextView != null) {
                  timeOfDayTextView.setVisibility(View.VISIBLE);
                }
              break;
              case WEEKLY:
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner.setVisibility(View.VISIBLE);
                }
                if (dayOfWeekTextView != null) {
                  dayOfWeekTextView.setVisibility(View.VISIBLE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner.setVisibility(View.GONE);
                }
                if (dayOfMonthTextView != null) {
                  dayOfMonthTextView.setVisibility(View.GONE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner.setVisibility(View.VISIBLE);
                }
                if (timeOfDayTextView != null) {
                  timeOfDayTextView.setVisibility(View.VISIBLE);
                }
              break;
              case FORTNIGHTLY:
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner.setVisibility(View.VISIBLE);
                }
                if (dayOfWeekTextView != null) {
                  dayOfWeekTextView.setVisibility(View.VISIBLE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner.setVisibility(View.GONE);
                }
                if (dayOfMonthTextView != null) {
                  dayOfMonthTextView.setVisibility(View.GONE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner.setVisibility(View.VISIBLE);
                }
                if (timeOfDayTextView != null) {
                  timeOfDayTextView.setVisibility(View.VISIBLE);
                }
              break;
              case MONTHLY:
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner.setVisibility(View.GONE);
                }
                if (dayOfWeekTextView != null) {
                  dayOfWeekTextView.setVisibility(View.GONE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner.setVisibility(View.VISIBLE);
                }
                if (dayOfMonthTextView != null) {
                  dayOfMonthTextView.setVisibility(View.VISIBLE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner.setVisibility(View.VISIBLE);
                }
                if (timeOfDayTextView != null) {
                  timeOfDayTextView.setVisibility(View.VISIBLE);
                }
              break;
              case NEVER:
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfWeekSpinner.setVisibility(View.GONE);
                }
                if (dayOfWeekTextView != null) {
                  dayOfWeekTextView.setVisibility(View.GONE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncDayOfMonthSpinner.setVisibility(View.GONE);
                }
                if (dayOfMonthTextView != null) {
                  dayOfMonthTextView.setVisibility(View.GONE);
                }
                if (BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner != null) {
                  BaseAutosyncDetailsActivity.this.f_autoSyncTimeOfDaySpinner.setVisibility(View.GONE);
                }
                if (timeOfDayTextView != null) {
                  timeOfDayTextView.setVisibility(View.GONE);
                }
              break;
              default:
                // Reached only for an AutoSyncFrequency constant other than the five handled here.
                throw new RuntimeException("Invalid position: "+position);
            }
          }

          // Leaves the current visibility unchanged.
          public void onNothingSelected(AdapterView<?> adapter) {}
        }
    );
  }
  
  /**
   * Registered only on the save button in onCreate; the cancel button closes the screen without
   * writing anything.
   */
  public void onClick(View v) {
    s_logger.info("Saving auto-sync settings");
    Context context = v.getContext();
    ApplicationPreferences appPreferences = new ApplicationPreferences(context); 
    
    //remove existing auto sync state;
    appPreferences.removeAppState(AppConstants.STATE_WIPE);
    
    //set the auto-sync setting
    AutoSyncFrequency autoSyncFreq = getFrequencyBySpinnerIndex(f_autoSyncFrequencySpinner.getSelectedItemPosition());
    // The frequency is stored before the day and time values, and it is stored even for NEVER.
    appPreferences.setAutosyncFrequency(autoSyncFreq);
    
    //set the state of the sublevel days and times
    switch (autoSyncFreq) {
      case DAILY:
        s_logger.info("Saving daily sync");
        saveDailySync(appPreferences);
        break;
      case WEEKLY:
        s_logger.info("Saving weekly sync");
        saveWeeklySync(appPreferences);
        break;
      case FORTNIGHTLY:
        s_logger.info("Saving fortnightly sync");
        saveFortnightlySync(appPreferences);
        break;
      case MONTHLY:
        s_logger.info("Saving Monthly sync");
        saveMonthlySync(appPreferences);
        break;
      case NEVER:
        s_logger.info("Auto sync disabled");
    }
    
    //Toast "setting saved" confirmation
    if (getSettingsSavedString() != null) {
      Toaster.showToast(getApplicationContext(), getSettingsSavedString());
    }
    
    //set/clear the alarm
    AutoSyncUtils.setAlarm(getApplicationContext(), 
                           appPreferences.getAutosyncFrequency(), 
                           appPreferences.getAutosyncDayOfMonth(),
                           appPreferences.getAutosyncDayOfWeek(),
                           appPreferences.getAutosyncTimeOfDay(), false, getAlarmReceiverClass());
    
    if (getPropertyExchangeSyncService() != null) {
      //start the property exchange sync service
      Intent propExchangeSync = new Intent(getApplicationContext(), getPropertyExchangeSyncService());
      // The lock from BasePropertyExchangeSyncService.getLock is acquired before startService, so
      // it is already held when the service is started.
      BasePropertyExchangeSyncService.getLock(getApplicationContext()).acquire();
      startService(propExchangeSync);
    }

    // Runs on every save path, so the screen always closes after saving.
    finish();
  }
  
  /**
   * Example: spinner position 0 maps to day 1 and position 14 to day 15.
   */
  protected void saveMonthlySync(ApplicationPreferences appPreferences) {
    // Day of month spinner is 0 based - Calendar.DAY_OF_MONTH starts at 1 
    AutoSyncDayOfMonth f_autoDayofMonth = AutoSyncDayOfMonth.getByNumericalDayOfMonth(f_autoSyncDayOfMonthSpinner.getSelectedItemPosition()+1);
    appPreferences.setAutosyncDayOfMonth(f_autoDayofMonth);
    
    // getBySpinnerIndex is the reverse of the spinnerIndex field used in onCreate, so a saved time
    // restores to the same position.
    AutoSyncTimeOfDay f_autoSyncTime = AutoSyncTimeOfDay.getBySpinnerIndex(f_autoSyncTimeOfDaySpinner.getSelectedItemPosition());
    appPreferences.setAutosyncTimeOfDay(f_autoSyncTime);
  }

  protected void saveWeeklySync(ApplicationPreferences appPreferences) {
    AutoSyncDayOfWeek f_autoDayofWeek = AutoSyncDayOfWeek.getBySpinnerIndex(f_autoSyncDayOfWeekSpinner.getSelectedItemPosition());
    appPreferences.setAutosyncDayOfWeek(f_autoDayofWeek);
      
    AutoSyncTimeOfDay f_autoSyncTime = AutoSyncTimeOfDay.getBySpinnerIndex(f_autoSyncTimeOfDaySpinner.getSelectedItemPosition());
    appPreferences.setAutosyncTimeOfDay(f_autoSyncTime);
  }

  /**
   * Stores exactly the same fields as saveWeeklySync; only the stored frequency tells weekly and
   * fortnightly apart.
   */
  protected void saveFortnightlySync(ApplicationPreferences appPreferences) {
    AutoSyncDayOfWeek f_autoDayofWeek = AutoSyncDayOfWeek.getBySpinnerIndex(f_autoSyncDayOfWeekSpinner.getSelectedItemPosition());
    appPreferences.setAutosyncDayOfWeek(f_autoDayofWeek);
    
    AutoSyncTimeOfDay f_autoSyncTime = AutoSyncTimeOfDay.getBySpinnerIndex(f_autoSyncTimeOfDaySpinner.getSelectedItemPosition());
    appPreferences.setAutosyncTimeOfDay(f_autoSyncTime);
  }

  /**
   * Daily sync needs only a time; the stored day of week and day of month are left as they were.
   */
  protected void saveDailySync(ApplicationPreferences appPreferences) {
    AutoSyncTimeOfDay f_autoSyncTime = AutoSyncTimeOfDay.getBySpinnerIndex(f_autoSyncTimeOfDaySpinner.getSelectedItemPosition());
    appPreferences.setAutosyncTimeOfDay(f_autoSyncTime);
  }
}
