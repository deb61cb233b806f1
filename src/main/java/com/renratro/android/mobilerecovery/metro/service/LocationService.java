package com.renratro.android.mobilerecovery.metro.service;

import com.renratro.android.bangles.common.service.BaseLocationService;
import com.renratro.android.mobilerecovery.metro.receiver.AlarmReceiver;

/**
 * Location hooks for this app. The lock, wipe, boot-lock and property-exchange hooks return null,
 * and no sent-to-server text is given.
 */
public class LocationService extends BaseLocationService {

   @Override
   protected Class<?> getAlarmReceiverClass() {
      return AlarmReceiver.class;
   }

   @Override
   protected Class<?> getBootLockReceiver() {
      return null;
   }

   @Override
   protected Class<?> getLockService() {
      return null;
   }

   @Override
   protected Class<?> getPropertyExchangeSyncService() {
      return null;
   }

   @Override
   protected String getSentLocationToServerString() {
      return null;
   }

   @Override
   protected Class<?> getSmsAckService() {
      return SmsAckService.class;
   }

   /**
    * Recent events are not stored for location requests in this app.
    */
   @Override
   protected boolean storeRecentEventsEnabled() {
      return false;
   }

   @Override
   protected Class<?> getWipeService() {
      return null;
   }
}
