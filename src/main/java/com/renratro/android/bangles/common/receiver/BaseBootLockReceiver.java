package com.renratro.android.bangles.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.common.AppConstants;
import com.renratro.android.common.ApplicationPreferences;

public abstract class BaseBootLockReceiver extends BroadcastReceiver {
  private static final String TAG = BaseBootLockReceiver.class.getSimpleName();

  @Override
  public void onReceive(Context context, Intent intent) {
    ApplicationPreferences appPreferences = new ApplicationPreferences(context);

    Log.d(TAG, "action received: " + intent.getAction());
    if(getLockService() != null) {
      if( (appPreferences.getAppState() & AppConstants.STATE_LOCK) == AppConstants.STATE_LOCK  ) {
        Intent lock = new Intent(context, getLockService());
        context.startService(lock);
      }
      else {
        Log.d(TAG, "Package Name: " + context.getPackageName());
        PackageInfo pi;
        try {
          pi = context.getPackageManager().getPackageInfo(context.getPackageName(),PackageManager.GET_RECEIVERS);

          for (int i=0; i<pi.receivers.length; i++) {
            Log.d(TAG, "Receiver: " + pi.receivers[i].name + " in " + pi.receivers[i].packageName + pi.receivers[i].enabled);
          }
        } catch (PackageManager.NameNotFoundException e1) {
          e1.printStackTrace();
        }


        AppStateUtils.disableComponent(context, this.getClass().getName());
      }
    }
  }

  protected abstract Class<?> getLockService();
}
