package com.renratro.android.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApplicationPreferencesTest {

  private final ApplicationPreferences prefs =
      new ApplicationPreferences(RuntimeEnvironment.getApplication());

  @Test
  public void wipeBitTurnsAutoSyncOffUntilClearedAndKeepsTheLockBit() {
    prefs.setAutosyncFrequency(AutoSyncFrequency.WEEKLY);
    prefs.addAppState(AppConstants.STATE_LOCK);
    prefs.addAppState(AppConstants.STATE_WIPE);

    assertEquals(AutoSyncFrequency.NEVER, prefs.getAutosyncFrequency());
    assertEquals(0x11, prefs.getAppState());

    prefs.removeAppState(AppConstants.STATE_WIPE);

    assertEquals(AutoSyncFrequency.WEEKLY, prefs.getAutosyncFrequency());
    assertEquals(AppConstants.STATE_LOCK, prefs.getAppState());
  }

  @Test
  public void locationBackupIntervalFallsBackToTheServerValueUntilTheUserSetsOne() {
    // the property exchange stores every server property as a string
    prefs.edit().putString(ApplicationPreferences.GPS_SERVER_BACKUP_TIME_INTERVAL, "30").commit();

    assertEquals(30, prefs.getGPSBackupTime());

    prefs.setGPSUserBackupTime(5);

    assertEquals(5, prefs.getGPSBackupTime());
  }
}
