/*
 * Holds operation names and status codes, and manages two file-backed queues, one of AckDTO
 * entries and one of strings. queueAck persists an ack, then acquires the ack service's wake lock
 * and starts that service by action. queueSms appends strings. The retrieve methods open the same
 * named queues, so they return what the queue methods stored. Every queue IOException is rethrown
 * as QueueException.
 */
package com.renratro.android.bangles.common.utils;

import android.content.Context;
import android.content.Intent;

import com.renratro.android.bangles.common.exception.QueueException;
import com.renratro.android.bangles.common.service.BaseSmsAckService;
import com.gaborcselle.persistent.PersistentQueue;

import java.io.IOException;
import java.io.Serializable;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public class SmsUtils
{
	private final static Logger	s_logger				= LoggerFactory
																.getLogger(	SmsUtils.class);

	public static final String	OPERATION_LOCK			= "lock";
	public static final String	OPERATION_WIPE			= "wipe";
	public static final String	OPERATION_WIPE_ALL		= "wipeall";
	public static final String	OPERATION_GPS_REFRESH	= "gpsrefresh";
	public static final String	OPERATION_ALERT			= "soundalert";
	public static final String	OPERATION_SENDLOGS		= "SendLogs";
	public static final String	OPERATION_SYNC			= "sync";
	public static final String	OPERATION_CHECKIN		= "checkin";

	/**
	 * STATUS_SAME_LOCATIONS shares the value 1 with STATUS_SUCCESS, so getAckStatus cannot tell
	 * them apart.
	 */
	public static final int		STATUS_SUCCESS			= 1;
	public static final int		STATUS_SUCCESS_LOCATIONS	= 2;
	public static final int		STATUS_SAME_LOCATIONS	= 1;
	public static final int		STATUS_FAILED			= 0;
	public static final int		STATUS_UNKNOWN			= -1;

	public static final String	ACK_STATUS_SUCCESS		= "success";
	public static final String	ACK_STATUS_FAILURE		= "failure";
	public static final String	EXTRA_SEND_ACK			= "sendAck";

	/**
	 * Each file name is shared by a queue method and its retrieve method, so both reach the same
	 * store.
	 */
	private static final String	ACKQUEUE_FILENAME		= "ACKQUEUE";
	private static final String	SMSQUEUE_FILENAME		= "SMSQUEUE";

	/**
	 * Stamps the ack with the current time and persists it. The wake lock is acquired and the
	 * service started only after the ack is stored, so a QueueException skips both.
	 */
	public static void queueAck(Context c,
								String operation,
								String status,
								String response)
		throws QueueException
	{
		SmsUtils.queueAck(c, new AckDTO(
			operation,
			status,
			response,
			System.currentTimeMillis()));

		// hold a wake lock while the ack service handles the queue
		BaseSmsAckService.getLock(c).acquire();
		// start the service that sends the queued acks (Android 5+ needs the package set)
		c.startService(new Intent("com.renratro.android.bangles.SEND_SMS_ACK").setPackage(c.getPackageName()));
	}

	public static void queueAck(Context c, AckDTO ack)
		throws QueueException
	{
		s_logger.debug("Queueing Ack: " + ack);
		PersistentQueue<AckDTO> ackQueue = null;
		try
		{
			ackQueue = PersistentQueue.retrieveQueue(c, ACKQUEUE_FILENAME);
		} catch (IOException e)
		{
			throw new QueueException("Failed to create ack queue", e);
		}
		try
		{
			// Enqueues a separate instance holding the same field values. The catch exists because
			// clone declares CloneNotSupportedException, though AckDTO implements Cloneable.
			ackQueue.add((AckDTO) ack.clone());
		} catch (IOException e)
		{
			throw new QueueException("Failed to queue ack", e);
		} catch (CloneNotSupportedException e)
		{
			throw new QueueException("Failed to queue ack", e);
		}
	}

	public static void queueSms(Context c, String sms)
		throws QueueException
	{
		PersistentQueue<String> smsQueue = null;
		try
		{
			smsQueue = PersistentQueue.retrieveQueue(c, SMSQUEUE_FILENAME);
		} catch (IOException e)
		{
			throw new QueueException("Failed to create sms queue", e);
		}
		try
		{
			smsQueue.add(sms);
		} catch (IOException e)
		{
			throw new QueueException("Failed to queue sms", e);
		}
	}

	public static PersistentQueue<String> retrieveSmsQueue(Context c)
		throws QueueException
	{
		try
		{
			return PersistentQueue.retrieveQueue(c, SMSQUEUE_FILENAME);
		} catch (IOException e)
		{
			throw new QueueException("Failed to create sms queue", e);
		}
	}

	public static PersistentQueue<AckDTO> retrieveAckQueue(Context c)
		throws QueueException
	{
		try
		{
			return PersistentQueue.retrieveQueue(c, ACKQUEUE_FILENAME);
		} catch (IOException e)
		{
			throw new QueueException("Failed to create ack queue", e);
		}
	}

	/**
	 * Implements Serializable so entries can be stored in the file-backed queue; the fixed
	 * serialVersionUID keeps stored entries readable while the fields stay the same.
	 */
	public static class AckDTO
			implements
				Serializable,
				Cloneable
	{
		private static final long	serialVersionUID	= 912161105409135697L;

		public String				operation;
		public String				status;
		public String				content;
		public long					timestamp;

		public AckDTO(String operation,
						String status,
						String content,
						long timestamp)
		{
			this.operation = operation;
			this.status = status;
			this.content = content;
			this.timestamp = timestamp;
		}

		@Override
		public Object clone()
			throws CloneNotSupportedException
		{
			return super.clone();
		}

		@Override
		public String toString()
		{
			return "{" + "[Operation: " + this.operation + "]" + "[Status: "
					+ this.status + "]" + "[Content: " + this.content + "]"
					+ "[Timestamp: " + this.timestamp + "]}";
		}
	}

	/**
	 * Codes 1 and 2 map to "success"; any other value, including 0 and -1, maps to "failure". For
	 * example, getAckStatus(2) returns "success".
	 */
	public static String getAckStatus(int status)
	{
		String ackStatus = ACK_STATUS_FAILURE;

		switch (status)
		{
			case SmsUtils.STATUS_SUCCESS:
			case SmsUtils.STATUS_SUCCESS_LOCATIONS:
				ackStatus = ACK_STATUS_SUCCESS;
		}
		
		return ackStatus;
	}
}
