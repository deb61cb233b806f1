package com.renratro.android.bangles.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;

import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.service.BaseSmsProcessorService;
import com.renratro.android.bangles.common.utils.AppStateUtils;
import com.renratro.android.bangles.common.utils.SmsUtils;
import com.renratro.android.common.ApplicationPreferences;
import com.renratro.android.thread.UncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.List;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class BaseMessageReceiver extends BroadcastReceiver {
	
	private final static Logger s_logger = LoggerFactory.getLogger(BaseMessageReceiver.class);	
	private static final String DATA_SMS_RECEIVED_ACTION = "android.intent.action.DATA_SMS_RECEIVED";
	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final String C2DM_MESSAGE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
	private static final String C2DM_REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		s_logger.debug("**message recevied**");
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
		ApplicationPreferences appPreferences = new ApplicationPreferences(context);
		String action = intent.getAction();
		
		if (appPreferences.getSetupComplete()) {
						
			if ((action.equals(SMS_RECEIVED_ACTION) && !isPortDirectedSMS()) || (action.equals(DATA_SMS_RECEIVED_ACTION) && isPortDirectedSMS())) {
				List<SmsMessage> smsMessageList = getMessagesFromIntent(intent);
				
				for (SmsMessage smsMessage : smsMessageList) {					
					String[] messageParts;
					if(isPortDirectedSMS()){
						messageParts = smsMessage.getMessageBody().split(":");
					}
					else
					{
						messageParts = smsMessage.getDisplayMessageBody().split(":");
					}
	
					boolean bAppMsg = handleMessage(context, appPreferences, messageParts);
					if(bAppMsg && !isPortDirectedSMS()) {
						try {
							deleteSMS(context, appPreferences.getSmsSender());
						} catch (Exception exc) {
							// If we could not delete the sms from the inbox, no worries
							s_logger.error("Failed to delete sms from inbox", exc);
						}
						
						//If SDK version is 4 or higher
						if(AppStateUtils.getSDKVersion() >= 4)
						{
							abortBroadcast();
						}
					}
	
				}
			} else if (action.equals( C2DM_MESSAGE_ACTION)) {
				if (intent.getExtras() != null) {
					String message = (String) intent.getExtras().get(appPreferences.getC2DMMessageKey());
					if (message != null) {
						if (!message.contains(":")) {
							message = message + ":";
							message = message + appPreferences.getHandshakeToken();
						}
						String[] messageParts = message.split(":");
						handleMessage(context, appPreferences, messageParts);
					}
				}
			}
		}
		if(action.equals(C2DM_REGISTRATION_ACTION)) {
			//Successful registration returns a registration_id
			if(intent.getStringExtra("error") == null && intent.getStringExtra("unregistered") == null)
			{
				appPreferences.setHandshakeToken(intent.getStringExtra("registration_id"));
			}else
			{
				//Unregistered or un-finished registration remove the key.
				appPreferences.setHandshakeToken(null);
			}
			handleMessage(context, appPreferences, new String[] {"checkin", appPreferences.getHandshakeToken()});
		}
	}
	
	/**
	 * Handle a message. 
	 * @param context
	 * @param appPreferences
	 * @param messageParts
	 */
	private boolean handleMessage(Context context, ApplicationPreferences appPreferences, String[] messageParts)
	{
		String command = "";
		String receivedHandshakeToken = "", handshakeToken = "";
		boolean bAppMsg;
		if (messageParts != null) {
			if (messageParts.length > 0) {
				command = messageParts[0];
			}
			if (messageParts.length > 1) {
				handshakeToken = messageParts[1];
			}
		}
		receivedHandshakeToken = appPreferences.getHandshakeToken();
		
		s_logger.debug("Command: [" + command + "]");
		s_logger.debug("HandshakeToken: [" + handshakeToken + "]");
		s_logger.debug("Expected HandshakeToken: [" + receivedHandshakeToken + "]");
		
		if (handshakeToken.equals(appPreferences.getHandshakeToken())) {						
			try {
				SmsUtils.queueSms(context, command);
			} catch (QueueException exc) {
				//If queueing sms failed, no worries
				s_logger.error("Failed to queue incoming sms", exc);
			}
				
			BaseSmsProcessorService.getLock(context).acquire();
			context.startService(new Intent(context, getSmsProcessorService()));
			bAppMsg = true;
		}
		else {
			s_logger.warn("Invalid handshake token[" + handshakeToken + "]. Expected[" + receivedHandshakeToken 
					+ "]. Ignoring.");
			bAppMsg = false;
		}
		return bAppMsg;
	}
	
	
	public void deleteSMS(Context context, String smsAddress) {
		Uri smsUri = Uri.parse("content://sms/inbox");
		Cursor cursor = context.getContentResolver().query(smsUri, new String[] {"thread_id"}, "address=?", new String[] {smsAddress}, null);
		try {
			while (cursor.moveToNext()) {
				int threadId = cursor.getInt(0);
				s_logger.info("Deleting sms thread: " + threadId);
				context.getContentResolver().delete(Uri.parse("content://sms/conversations/" + threadId), null, null);
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Gets the messages from the intent pdu objects
	 * @param intent
	 * @return
	 */
	private List<SmsMessage> getMessagesFromIntent(Intent intent)
	{
		List<SmsMessage> retVal = new ArrayList<SmsMessage>();
		
		/* get the message from the intent */
		final Bundle bundle = intent.getExtras();
		Object[] pduArray = null;
		if (bundle != null)
		{
			pduArray = (Object[]) bundle.get("pdus");
		}
		if (pduArray != null)
		{
			// Fill out the list
			for (int i = 0; i < pduArray.length; i++)
			{
				retVal.add(SmsMessage.createFromPdu((byte[])pduArray[i]));
			}
		}
		
		return retVal;
	}
	
	
	protected boolean isPortDirectedSMS(){
		return false;
	}


	protected abstract Class<?> getSmsProcessorService();
}
